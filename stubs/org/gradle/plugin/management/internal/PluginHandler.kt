// Stand-in for Gradle's PluginHandler.
package org.gradle.plugin.management.internal

/** Completes a script's plugin requests; the stand-in host auto-applies no plugins, so adds none. */
class PluginHandler {
    fun getAllPluginRequests(requests: PluginRequests, target: Any?): PluginRequests = requests
}
