// Stand-in for Gradle's SettingsInternal.
package org.gradle.api.internal

import java.io.File
import org.gradle.api.Action
import org.gradle.api.Gradle
import org.gradle.api.ProviderFactory
import org.gradle.api.initialization.DependencyResolutionManagement
import org.gradle.api.initialization.PluginManagementSpec
import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.initialization.Settings
import org.gradle.api.internal.initialization.ScriptHandlerInternal

/**
 * The host's settings for the build in [settingsDir]: the project tree rooted there, the plugin
 * management and dependency resolution blocks, and the build's [services].
 */
class SettingsInternal(
    val settingsDir: File,
    override val gradle: Gradle,
    val services: ServiceRegistry,
) : Settings {
    // The directory is normalized first so that `.` still names the root after its directory.
    override val rootProject = ProjectDescriptor(settingsDir.absoluteFile.normalize().name, ":", settingsDir)

    override val providers = ProviderFactory()

    /** The settings document's own classpath handler. */
    val buildscript = ScriptHandlerInternal()

    val pluginManagement = PluginManagementSpec()

    val dependencyResolutionManagement = DependencyResolutionManagement()

    override fun include(path: String) {
        path.split(':').filter { it.isNotEmpty() }.fold(rootProject) { parent, name -> parent.child(name) }
    }

    override fun pluginManagement(action: Action<PluginManagementSpec>) {
        action.execute(pluginManagement)
    }

    override fun dependencyResolutionManagement(action: Action<DependencyResolutionManagement>) {
        action.execute(dependencyResolutionManagement)
    }
}
