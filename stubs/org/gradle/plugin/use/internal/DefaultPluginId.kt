// Stand-in for Gradle's DefaultPluginId.
package org.gradle.plugin.use.internal

/** A plugin id, taken as given. */
class DefaultPluginId private constructor(val id: String) {
    override fun toString(): String = id

    companion object {
        fun unvalidated(id: String) = DefaultPluginId(id)
    }
}
