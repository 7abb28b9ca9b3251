// Stand-in for Gradle's PluginManagerInternal and PluginContainer.
package org.gradle.api.internal.plugins

import org.gradle.api.Action
import org.gradle.api.Plugin

/** Creates and applies plugins to [target] and remembers which were applied. */
class PluginManagerInternal(private val target: Any) {
    val pluginContainer = PluginContainer()

    private val appliedIds = HashSet<String>()

    /** Whether a plugin was applied under [id]. */
    fun hasPlugin(id: String): Boolean = id in appliedIds

    /**
     * Creates [type] through its no-arg constructor, adds it and, when it is a [Plugin], applies it
     * to the target. A type already applied is not applied again.
     */
    fun apply(type: Class<*>, id: String? = null) {
        id?.let(appliedIds::add)
        if (pluginContainer.any { it.javaClass == type }) return
        val plugin = type.getDeclaredConstructor().newInstance()
        pluginContainer.add(plugin)
        @Suppress("UNCHECKED_CAST")
        (plugin as? Plugin<Any>)?.apply(target)
    }
}

/** The plugins applied to a target, in order, with listeners for the ones added later. */
class PluginContainer : Iterable<Any> {
    private val plugins = ArrayList<Any>()

    private val addedListeners = ArrayList<Action<Any>>()

    /** Runs [action] for each plugin added from now on. */
    fun whenObjectAdded(action: Action<Any>) {
        addedListeners.add(action)
    }

    internal fun add(plugin: Any) {
        plugins.add(plugin)
        addedListeners.toList().forEach { it.execute(plugin) }
    }

    override fun iterator(): Iterator<Any> = plugins.toList().iterator()
}
