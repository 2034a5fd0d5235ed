package app.util2

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass

fun <T : Any> KClass<T>.getJavaObjectType(): Class<T> {
    // The receiver must be a ClassBasedDeclarationContainer; any other type throws ClassCastException here.
    val jClass = (this as ClassBasedDeclarationContainer).jClass
    if (!jClass.isPrimitive) {
        return jClass as Class<T>
    }
    // A primitive class maps to its boxed counterpart. (Inside this KClass extension "java" means
    // the receiver's property, so the boxed classes are named through Kotlin's types.)
    return (
            when (jClass.name) {
                "double" -> Double::class.javaObjectType
                "int" -> Int::class.javaObjectType
                "byte" -> Byte::class.javaObjectType
                "char" -> Char::class.javaObjectType
                "long" -> Long::class.javaObjectType
                "void" -> Void::class.javaObjectType
                "boolean" -> Boolean::class.javaObjectType
                "float" -> Float::class.javaObjectType
                "short" -> Short::class.javaObjectType
                else -> jClass
            }
            ) as Class<T>
}

fun <T : Any> Class<T>.getKotlinClass(): KClass<T> = Reflection.getOrCreateKotlinClass(this) as KClass<T>
