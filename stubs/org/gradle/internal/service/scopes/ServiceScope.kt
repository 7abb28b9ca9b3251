// Stand-in for Gradle's ServiceScope and Scope.
package org.gradle.internal.service.scopes

import kotlin.reflect.KClass

/** Declares the [Scope]s a service lives in; the stand-in host has the build scope only. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServiceScope(vararg val value: KClass<*>)

/** The scopes a service may live in. */
interface Scope {
    /** One instance per build. */
    interface Build : Scope
}
