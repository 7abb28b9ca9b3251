// Stand-in for Gradle's Configuration, ConfigurationContainer and ResolutionStrategy.
package org.gradle.api.internal.initialization

import java.io.File
import org.gradle.api.Action
import org.gradle.api.artifacts.DependencyResolveDetails
import org.gradle.api.artifacts.ModuleVersionSelector

/** A script handler's configurations, by name. */
class ConfigurationContainer(vararg configurations: Configuration) {
    private val byName = configurations.associateBy { it.name }

    /** The configuration [name]; throws when there is none. */
    fun getByName(name: String): Configuration =
        byName[name] ?: throw IllegalArgumentException("configuration '$name' not found")
}

/**
 * A configuration's resolved [files] and its [resolutionStrategy]; its artifacts go through the
 * transforms registered on [dependencies].
 */
class Configuration(val name: String, private val dependencies: DependencyHandler) {
    /** The resolved files, in order; the plugin request applicator appends to them. */
    val files: MutableList<File> = ArrayList()

    val resolutionStrategy = ResolutionStrategy()

    /** Each of [files] through the transform registered for [artifactType]; empty when there is none. */
    fun artifacts(artifactType: String): List<Any> {
        val transform = dependencies.transform(artifactType) ?: return emptyList()
        return files.flatMap(transform)
    }

    /** Resolves a requested `group:name:version` through the rules, as `group:name:selectedVersion`. */
    fun select(notation: String): String {
        val parts = notation.split(':')
        require(parts.size == 3) { "expected 'group:name:version' but found '$notation'" }
        val details = DependencyResolveDetails(ModuleVersionSelector(parts[0], parts[1], parts[2]))
        resolutionStrategy.applyRules(details)
        return "${parts[0]}:${parts[1]}:${details.selectedVersion}"
    }
}

/** The rules a configuration's resolution applies to each requested dependency. */
class ResolutionStrategy {
    private val rules = ArrayList<Action<DependencyResolveDetails>>()

    fun eachDependency(rule: Action<DependencyResolveDetails>) {
        rules.add(rule)
    }

    internal fun applyRules(details: DependencyResolveDetails) {
        rules.forEach { it.execute(details) }
    }
}
