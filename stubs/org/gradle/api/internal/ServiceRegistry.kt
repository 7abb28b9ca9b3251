// Stand-in for Gradle's ServiceRegistry.
package org.gradle.api.internal

import javax.inject.Inject
import org.gradle.internal.service.Provides
import org.gradle.internal.service.ServiceRegistration
import org.gradle.internal.service.ServiceRegistrationProvider

/** The build's one service registry: services are registered and looked up by their exact type. */
class ServiceRegistry : ServiceRegistration {
    private val services = LinkedHashMap<Class<*>, Any>()

    fun <T : Any> add(type: Class<T>, instance: T) {
        services[type] = instance
    }

    /** The service of [type]; throws when none is registered. */
    fun <T : Any> get(type: Class<T>): T =
        type.cast(services[type] ?: throw IllegalStateException("no service of type ${type.name} is registered"))

    /** The service of [type], or null when none is registered. */
    fun find(type: Class<*>): Any? = services[type]

    /** Registers what each `@Provides` method of [provider] returns, under its return type. */
    override fun addProvider(provider: ServiceRegistrationProvider) {
        for (method in provider.javaClass.declaredMethods) {
            if (!method.isAnnotationPresent(Provides::class.java)) continue
            // Providers are often private objects, so their methods are not accessible as declared.
            method.isAccessible = true
            services[method.returnType] = method.invoke(provider)
        }
    }

    /** Creates [type] through its `@Inject` constructor, passing it the registered services. */
    fun <T : Any> newInstance(type: Class<T>): T {
        val constructor = type.constructors.single { it.isAnnotationPresent(Inject::class.java) }
        return type.cast(constructor.newInstance(*constructor.parameterTypes.map { get(it) }.toTypedArray()))
    }
}
