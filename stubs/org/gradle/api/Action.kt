// Stand-in for Gradle's Action.
package org.gradle.api

/** A callback that configures or reacts to a [T]; Kotlin lambdas convert to it. */
fun interface Action<T> {
    fun execute(t: T)
}
