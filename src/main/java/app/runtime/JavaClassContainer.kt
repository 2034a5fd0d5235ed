/*
 * Exposes the single Java Class that holds a container's declarations.
 */
package app.runtime

/**
 * A declaration container backed by one Java class.
 */
interface JavaClassContainer {
	val jClass: Class<*>
}
