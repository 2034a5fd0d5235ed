package app.util2

import app.runtime.d_2
import app.runtime.p_2
import app.observers.b_2

fun <T> b_2<T>.getJavaObjectType(): Class<T> {
    // The receiver must be a d_2; any other type throws ClassCastException here.
    val jClass = (this as d_2).a()
    if (!jClass.isPrimitive) {
        return jClass as Class<T>
    }
    // A primitive class maps to its boxed counterpart.
    return (
            when (jClass.name) {
                "double" -> java.lang.Double::class.java
                "int" -> java.lang.Integer::class.java
                "byte" -> java.lang.Byte::class.java
                "char" -> java.lang.Character::class.java
                "long" -> java.lang.Long::class.java
                "void" -> java.lang.Void::class.java
                "boolean" -> java.lang.Boolean::class.java
                "float" -> java.lang.Float::class.java
                "short" -> java.lang.Short::class.java
                else -> jClass
            }
            ) as Class<T>
}

fun <T : Any> Class<T>.getKotlinClass(): b_2<T> = p_2.b(this)
