// Stand-in for Gradle's Settings, PluginManagementSpec and DependencyResolutionManagement.
package org.gradle.api.initialization

import org.gradle.api.Action
import org.gradle.api.Gradle
import org.gradle.api.ProviderFactory
import org.gradle.api.artifacts.dsl.RepositoryHandler

/** The settings of a build, as the provider configures them. */
interface Settings {
    val rootProject: ProjectDescriptor
    val providers: ProviderFactory
    val gradle: Gradle

    /** Adds the project at [path] (`:a:b`) and its missing parents. */
    fun include(path: String)

    fun pluginManagement(action: Action<PluginManagementSpec>)

    fun dependencyResolutionManagement(action: Action<DependencyResolutionManagement>)
}

/** Where the build's plugins come from: repositories and included plugin builds. */
class PluginManagementSpec {
    val repositories = RepositoryHandler()

    private val builds = ArrayList<String>()

    /** The included builds' paths as given, relative to the settings directory. */
    val includedBuilds: List<String>
        get() = builds.toList()

    fun repositories(action: Action<RepositoryHandler>) {
        action.execute(repositories)
    }

    fun includeBuild(path: String) {
        builds.add(path)
    }
}

/** Where the projects' dependencies come from. */
class DependencyResolutionManagement {
    val repositories = RepositoryHandler()

    fun repositories(action: Action<RepositoryHandler>) {
        action.execute(repositories)
    }
}
