// Stand-in for the xdcl engine's build-wide composition of schemas and plugin defaults.
package org.gradle.api.xdcl.internal

import xdcl.classpath.SchemaRoot
import xdcl.gradle.defaults.PluginContribution

/** The schemas a build evaluates against, and the applied plugins' default contributions. */
class UniverseComposition(
    val classpathRoots: List<SchemaRoot>,
    val pluginDefaults: List<PluginContribution> = emptyList(),
) {
    fun withPluginDefaults(contributions: List<PluginContribution>): UniverseComposition =
        UniverseComposition(classpathRoots, contributions)
}

/** Where the host keeps the build's composition once it is final. */
interface UniverseCompositionHolder {
    fun freeze(composition: UniverseComposition)
}
