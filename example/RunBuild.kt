// The stand-in host: runs a build's xdcl documents the way the host would, and prints the result.
package org.gradle.xdcl.example

import java.io.File
import java.util.ServiceLoader
import kotlin.system.exitProcess
import org.gradle.api.Gradle
import org.gradle.api.GradleException
import org.gradle.api.StartParameter
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.internal.ServiceRegistry
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.initialization.ClassLoaderScope
import org.gradle.api.internal.initialization.ScriptHandlerInternal
import org.gradle.api.internal.plugins.PluginManagerInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.problems.Problems
import org.gradle.configuration.ScriptPluginFactory
import org.gradle.groovy.scripts.ScriptSource
import org.gradle.internal.installation.CurrentGradleInstallation
import org.gradle.internal.installation.GradleInstallation
import org.gradle.internal.service.scopes.GradleModuleServices
import org.gradle.plugin.management.internal.PluginHandler
import org.gradle.plugin.use.internal.PluginRequestApplicator
import org.gradle.xdcl.provider.XdclScriptPluginFactory

/**
 * Runs the build in [rootDir]: applies its `settings.gradle.xdcl`, fires `projectsLoaded`, then
 * applies each project's `build.gradle.xdcl`, parents first. [systemProperties] are the `-D`
 * arguments; the build reports its problems to [problems]. Returns the configured settings.
 */
fun runBuild(
    rootDir: File,
    systemProperties: Map<String, String> = emptyMap(),
    problems: Problems = Problems(),
): SettingsInternal {
    // The problems, plugin and installation services are registered before the module services and
    // before `newInstance`, so everything the provider draws from this registry is in place first.
    val services = ServiceRegistry()
    // The `-D` properties reach the build through the start parameter. `fireProjectsLoaded` below
    // runs the listeners registered on this object.
    val gradle = Gradle(StartParameter(systemProperties))
    // The settings share this registry. `main` later reads the plugin manager back through
    // `settings.services`, and the plugin services below are given these settings.
    val settings = SettingsInternal(rootDir, gradle, services)
    // The caller's `Problems` is registered so that reports land where the caller can print or
    // check them, even after a failure.
    services.add(Problems::class.java, problems)
    services.add(PluginHandler::class.java, PluginHandler())
    services.add(PluginRequestApplicator::class.java, PluginRequestApplicator(settings))
    services.add(PluginManagerInternal::class.java, PluginManagerInternal(settings))
    // `gradle.home` is optional; without it the installation is null.
    val gradleHome = systemProperties["gradle.home"]?.let { GradleInstallation(File(it)) }
    services.add(CurrentGradleInstallation::class.java, CurrentGradleInstallation(gradleHome))
    // Every `GradleModuleServices` found on the classpath adds its build services to this same
    // registry, after the core ones above.
    ServiceLoader.load(GradleModuleServices::class.java).forEach { it.registerBuildServices(services) }
    val factory = services.newInstance(XdclScriptPluginFactory::class.java)
    // One base scope is shared by every document; `applyDocument` gives each document a fresh
    // scope of its own.
    val baseScope = ClassLoaderScope()
    // The settings document runs first, using the settings' own `buildscript`, so the repositories
    // and classpath it sets up land on the settings.
    applyDocument(factory, File(rootDir, "settings.gradle.xdcl"), settings, settings.buildscript, baseScope)
    // Fired only after the settings document, so listeners it registered see the full project tree
    // before any project document is applied.
    gradle.fireProjectsLoaded()
    // The project tree comes from the settings' `include`, and the list starts with the root.
    for (descriptor in settings.rootProject.withDescendants()) {
        // Each project gets a new `ProjectInternal` and its own empty `ScriptHandlerInternal`, not
        // the settings' handler.
        applyDocument(factory, descriptor.buildFile, ProjectInternal(descriptor, gradle), ScriptHandlerInternal(), baseScope)
    }
    // Project results are not returned here; they are read through the settings' services.
    return settings
}

/** Applies [document] to [target], when it exists, with [scriptHandler] and a scope of its own. */
private fun applyDocument(
    factory: ScriptPluginFactory,
    document: File,
    target: Any,
    scriptHandler: ScriptHandlerInternal,
    baseScope: ClassLoaderScope,
) {
    // A missing document is skipped, so the build runs with no settings document, and a project
    // without a build file is left alone.
    if (!document.isFile) return
    // The target is untyped, so the factory decides which kinds of target it accepts; a `String`
    // target fails.
    factory.create(ScriptSource(document), scriptHandler, ClassLoaderScope(), baseScope, true).apply(target)
}

/** This project and its descendants, each parent before its children. */
private fun ProjectDescriptor.withDescendants(): List<ProjectDescriptor> =
    listOf(this) + children.flatMap { it.withDescendants() }

/** `RunBuild <build directory> [-Dkey=value ...]`: runs the build and prints what it configured. */
fun main(args: Array<String>) {
    // Exit code 2 is for bad usage; 1 is for a failed build.
    if (args.isEmpty()) {
        System.err.println("usage: RunBuild <build directory> [-Dkey=value ...]")
        exitProcess(2)
    }
    // After the directory only `-D` arguments count. `-Da=b=c` gives `a` to `b=c`, and `-Dflag`
    // gives `flag` to an empty string. For a repeated key the last value wins.
    val systemProperties = args.drop(1).filter { it.startsWith("-D") }
        .associate { it.removePrefix("-D").substringBefore('=') to it.substringAfter('=', "") }
    // Created here rather than inside `runBuild` so the catch block can still print what was
    // reported before the failure.
    val problems = Problems()
    try {
        val settings = runBuild(File(args[0]), systemProperties, problems)
        println("root project: ${settings.rootProject.name}")
        println("projects: ${settings.rootProject.withDescendants().map { it.path }}")
        println("plugin management repositories: ${describe(settings.pluginManagement.repositories)}")
        println("included builds: ${settings.pluginManagement.includedBuilds}")
        println("dependency resolution repositories: ${describe(settings.dependencyResolutionManagement.repositories)}")
        // Applied plugins are read from the same plugin manager that `runBuild` registered.
        val plugins = settings.services.get(PluginManagerInternal::class.java).pluginContainer
        println("applied plugins: ${plugins.map { it.javaClass.name }}")
        printProblems(problems)
    } catch (failure: GradleException) {
        System.err.println(failure.message)
        printProblems(problems)
        exitProcess(1)
    }
}

/**
 * For example, `mavenCentral` has no url and no includes and prints as just `mavenCentral`, while
 * `maven file:/srv/m2` keeps its url.
 */
private fun describe(repositories: RepositoryHandler): List<String> = repositories.map { repository ->
    val includes = repository.contentDescriptor.includes.ifEmpty { null }
    listOfNotNull(repository.name, repository.url, includes).joinToString(" ")
}

private fun printProblems(problems: Problems) {
    for (problem in problems.reported) {
        // A location is added only when the problem has a path, for example ` at
        // settings.gradle.xdcl:3:5`.
        val location = problem.path?.let { " at $it:${problem.line}:${problem.column}" } ?: ""
        println("problem ${problem.id.name}$location: ${problem.label}")
    }
}
