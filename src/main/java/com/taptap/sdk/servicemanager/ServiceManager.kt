package com.taptap.sdk.servicemanager

/**
 * Holds each module's services, as their Sdk_*_ServiceFactory classes list them: a service
 * interface mapped to its implementations. An implementation is created once, on first use.
 */
object ServiceManager {
    interface Service

    private val registry = LinkedHashMap<Class<out Service>, Set<Class<out Service>>>()
    private val instances = HashMap<Class<out Service>, Service>()

    /** Loads the service factory of each module present; an absent module is skipped. */
    @Synchronized
    fun load(modules: List<String>) {
        for (module in modules) {
            val factory = try {
                Class.forName("com.taptap.sdk.services.Sdk_${module}_ServiceFactory")
            } catch (e: ClassNotFoundException) {
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val provided = factory.getMethod("provide").invoke(factory.getDeclaredConstructor().newInstance())
                as Map<Class<out Service>, Set<Class<out Service>>>
            provided.forEach { (api, impls) -> registry[api] = registry[api].orEmpty() + impls }
        }
    }

    /** The first implementation registered for [clazz], or null when none is. */
    @JvmStatic
    @Synchronized
    fun getService(clazz: Class<out Service>): Service? {
        val impl = registry[clazz]?.firstOrNull() ?: return null
        return instances.getOrPut(impl) { impl.getDeclaredConstructor().newInstance() }
    }
}
