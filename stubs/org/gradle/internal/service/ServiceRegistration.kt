// Stand-in for Gradle's ServiceRegistration, ServiceRegistrationProvider and Provides.
package org.gradle.internal.service

/** Where module services register their providers. */
interface ServiceRegistration {
    fun addProvider(provider: ServiceRegistrationProvider)
}

/** An object whose `@Provides` methods make services. */
interface ServiceRegistrationProvider

/** Marks a method whose result the registry registers under the method's return type. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Provides
