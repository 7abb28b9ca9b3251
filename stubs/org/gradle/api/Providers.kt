// Stand-in for Gradle's ProviderFactory and Provider.
package org.gradle.api

import java.util.concurrent.Callable

/** Makes [Provider]s for settings and projects. */
class ProviderFactory {
    fun <T : Any> provider(value: Callable<T>): Provider<T> = Provider(value)
}

/** A value computed when it is asked for, not when the provider is made. */
class Provider<T>(private val value: Callable<T>) {
    fun get(): T = value.call()
}
