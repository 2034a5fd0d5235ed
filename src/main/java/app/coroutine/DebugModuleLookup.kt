/*
 * Finds the module name of a continuation's class through reflection. The three reflected methods
 * are looked up once and cached. If that lookup fails, a fallback is cached instead.
 */
package app.coroutine

import java.lang.reflect.Method

/**
 * Returns the module name associated with the [continuation] if any and caches the result.
 */
internal object DebugModuleLookup {
    private class ModuleMethods(
        val getModuleMethod: Method?, val getDescriptorMethod: Method?, val nameMethod: Method?) 

    private var cachedLookup: ModuleMethods? = null

    private val FALLBACK = ModuleMethods(null, null, null)

    private fun lookupModuleMethods(continuation: BaseContinuationImpl): ModuleMethods =
        try {
            val getModule = java.lang.Class::class.java.getDeclaredMethod("getModule")
            val descriptorMethod = continuation::class.java.classLoader
                .loadClass("java.lang.Module")
                .getDeclaredMethod("getDescriptor")
            val nameMethod = continuation::class.java.classLoader
                .loadClass("java.lang.module.ModuleDescriptor")
                .getDeclaredMethod("name")
            ModuleMethods(getModule, descriptorMethod, nameMethod).also { cachedLookup = it }
        } catch(e: Exception) {
            // Any failure caches FALLBACK, so later calls return null without retrying the lookup.
            FALLBACK.also { cachedLookup = it }
        }

    fun getModuleName(continuation: BaseContinuationImpl): String? {
        val methods = cachedLookup ?: lookupModuleMethods(continuation)
        if (methods === FALLBACK) return null
        // Chains Class.getModule, Module.getDescriptor and ModuleDescriptor.name. A null at any
        // step, such as the missing descriptor of an unnamed module, yields null.
        return ((methods.getModuleMethod?.invoke(continuation::class.java)
            ?.let { methods.getDescriptorMethod?.invoke(it) })
            ?.let { methods.nameMethod?.invoke(it) as? String })
    }
}
