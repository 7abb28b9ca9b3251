// Stand-in for the xdcl engine's reader of plugin contributions from their carriers.
package xdcl.gradle.defaults

import org.gradle.api.xdcl.PluginDefaults

/**
 * What plugin [pluginId] contributes: the ids it [dependsOn], and the text of its [defaults] and
 * [prefabs] rule properties (empty when it has none).
 */
class PluginContribution(
    val pluginId: String,
    val dependsOn: List<String>,
    val defaults: String,
    val prefabs: String,
)

/** Reads the [PluginDefaults] of plugin carrier classes. */
object PluginContributions {
    /** One contribution per carrier annotated with [PluginDefaults], in carrier order. */
    fun extract(carriers: List<Class<*>>): List<PluginContribution> = carriers.mapNotNull { carrier ->
        carrier.getAnnotation(PluginDefaults::class.java)?.let {
            PluginContribution(it.pluginId, it.dependsOn.toList(), it.defaults, it.prefabs)
        }
    }
}
