/*
 * Class reference identified by its Java class alone: equals and hashCode use only jClass, and
 * moduleName is not kept.
 */
package app.runtime

class ClassReferenceImpl(override val jClass: Class<*>, moduleName: String) : JavaClassContainer {
	
	override fun equals(other: Any?) =
		other is ClassReferenceImpl && jClass == other.jClass
	
	override fun hashCode() = jClass.hashCode()
	
	override fun toString() = jClass.toString() + " (Kotlin reflection is not available)"
	
}
