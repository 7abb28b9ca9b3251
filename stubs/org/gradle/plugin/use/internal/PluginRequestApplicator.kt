// Stand-in for Gradle's PluginRequestApplicator.
package org.gradle.plugin.use.internal

import java.io.File
import java.util.Properties
import java.util.jar.JarFile
import org.gradle.api.GradleException
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.initialization.ClassLoaderScope
import org.gradle.api.internal.initialization.ScriptHandlerInternal
import org.gradle.api.internal.plugins.PluginManagerInternal
import org.gradle.plugin.management.internal.PluginRequestInternal
import org.gradle.plugin.management.internal.PluginRequests

/**
 * Resolves plugin requests from the [settings]' plugin management: the jars under its `file:`
 * repositories and its included builds' directories, each searched for the plugin's
 * `META-INF/gradle-plugins/<id>.properties` descriptor.
 */
class PluginRequestApplicator(private val settings: SettingsInternal) {

    fun applyPlugins(
        requests: PluginRequests,
        scriptHandler: ScriptHandlerInternal,
        pluginManager: PluginManagerInternal,
        scope: ClassLoaderScope,
    ) {
        // The repositories are walked once for all the requests.
        val candidates = candidates().toList()
        val resolved = requests.map { it to resolve(it, candidates) }
        // Everything found goes on the classpath before any plugin class is loaded, so the scope's
        // loader, made on first use, sees every requested plugin.
        val classpath = scriptHandler.configurations.getByName("classpath").files
        for ((_, found) in resolved) {
            if (found.file !in classpath) classpath.add(found.file)
            if (found.file !in scope.classpath) scope.classpath.add(found.file)
        }
        for ((request, found) in resolved) {
            val type = try {
                scope.exportClassLoader.loadClass(found.implementationClass)
            } catch (failure: ClassNotFoundException) {
                throw GradleException(
                    "plugin '${request.id}' names implementation class '${found.implementationClass}', " +
                        "which cannot be loaded",
                    failure,
                )
            }
            if (request.isApply) pluginManager.apply(type, request.id.id)
        }
    }

    private fun resolve(request: PluginRequestInternal, candidates: List<File>): Found {
        val entry = "META-INF/gradle-plugins/${request.id}.properties"
        return candidates.firstNotNullOfOrNull { file -> implementationClass(file, entry)?.let { Found(file, it) } }
            ?: throw GradleException(
                "plugin '${request.id}' was not found: no jar in the plugin management's file repositories " +
                    "and no included build holds $entry",
            )
    }

    /** The jars of each `file:` repository, then each included build's directory. */
    private fun candidates(): Sequence<File> {
        val repositoryJars = settings.pluginManagement.repositories.asSequence()
            .mapNotNull { repository -> repository.url?.takeIf { it.scheme == "file" } }
            .mapNotNull { url -> runCatching { File(url) }.getOrNull()?.takeIf { it.isDirectory } }
            .flatMap { directory -> directory.walkTopDown().filter { it.isFile && it.name.endsWith(".jar") }.sorted() }
        val builds = settings.pluginManagement.includedBuilds.asSequence().map { settings.settingsDir.resolve(it) }
        return repositoryJars + builds
    }

    /** The descriptor [entry]'s `implementation-class` in the jar or directory [file], if any. */
    private fun implementationClass(file: File, entry: String): String? {
        val properties = Properties()
        if (file.isDirectory) {
            val descriptor = File(file, entry).takeIf { it.isFile } ?: return null
            descriptor.inputStream().use(properties::load)
        } else {
            JarFile(file).use { jar ->
                val descriptor = jar.getJarEntry(entry) ?: return null
                jar.getInputStream(descriptor).use(properties::load)
            }
        }
        return properties.getProperty("implementation-class")
    }

    private class Found(val file: File, val implementationClass: String)
}
