// Stand-in for Gradle's Gradle and StartParameter.
package org.gradle.api

/** The running build: its start parameter and its `projectsLoaded` listeners. */
class Gradle(val startParameter: StartParameter) {
    private val projectsLoadedListeners = ArrayList<Action<Gradle>>()

    fun projectsLoaded(action: Action<Gradle>) {
        projectsLoadedListeners.add(action)
    }

    /** Called by the host once the settings are done and the project tree is complete. */
    fun fireProjectsLoaded() {
        projectsLoadedListeners.toList().forEach { it.execute(this) }
    }
}

/** How the build was started: the command line's `-Dkey=value` arguments. */
class StartParameter(val systemPropertiesArgs: Map<String, String>)
