// Stand-in for Gradle's DependencyResolveDetails and ModuleVersionSelector.
package org.gradle.api.artifacts

/** One requested dependency as a resolution rule sees it; a rule may change its version. */
class DependencyResolveDetails(val requested: ModuleVersionSelector) {
    /** The version resolution picks: the requested one unless a rule chose another. */
    var selectedVersion: String = requested.version
        private set

    /** Why a rule chose [selectedVersion], when one did. */
    var reason: String? = null
        private set

    fun useVersion(version: String) {
        selectedVersion = version
    }

    fun because(reason: String) {
        this.reason = reason
    }
}

/** The `group:name:version` a dependency asks for. */
data class ModuleVersionSelector(val group: String, val name: String, val version: String)
