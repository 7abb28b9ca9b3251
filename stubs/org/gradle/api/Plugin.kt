// Stand-in for Gradle's Plugin.
package org.gradle.api

/** A plugin, applied to its [T] target once the plugin manager has created it. */
interface Plugin<T> {
    fun apply(target: T)
}
