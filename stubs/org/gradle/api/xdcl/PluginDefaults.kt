// Stand-in for the xdcl engine's annotation that carries a plugin's defaults and prefabs.
package org.gradle.api.xdcl

/**
 * Marks a plugin class as the carrier of plugin [pluginId]: the plugins it [dependsOn], and the text
 * of its two rule properties, e.g. `defaults = [Library: { kind = app }]` and
 * `prefabs = [small: Library { … }]`. An empty text contributes nothing.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class PluginDefaults(
    val pluginId: String,
    val dependsOn: Array<String> = [],
    val defaults: String = "",
    val prefabs: String = "",
)
