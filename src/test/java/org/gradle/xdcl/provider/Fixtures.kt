/*
 * Supplies the shared fixtures for the provider tests. It has annotated plugin classes that cover
 * each defaults and dependency case, reaction classes that record what they receive, and
 * `TestBuild`, which writes a build into a temp directory. `TestBuild`'s constructor packs every
 * plugin descriptor plus `TEST_SCHEMA` into `repo/test-plugins.jar`. Its `settings` points the
 * settings document at that repository, and `run`/`fail` call `runBuild` with one `Problems` that
 * every run appends to. `projectFields` reads an evaluated project's record back out of the
 * settings' services.
 */
package org.gradle.xdcl.provider

import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Provider
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.plugins.PluginManagerInternal
import org.gradle.api.problems.Problems
import org.gradle.api.xdcl.BindReaction
import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.PluginDefaults
import org.gradle.xdcl.example.runBuild

/** The schema the test plugins ship in their jar. */
const val TEST_SCHEMA = """
test.Library { name = "String" kind = "Kind" owner = "String" tags = "[String]" meta = "Meta" }
test.Kind { symbols = [app, lib] }
test.Meta { level = "Int" }
"""

/**
 * Ships `kind = lib` and `owner = "base"` for `test.Library`, plus the `tiny` prefab.
 */
@PluginDefaults(
    pluginId = "test.base",
    defaults = "defaults = [test.Library: { kind = lib owner = \"base\" }]",
    prefabs = "prefabs = [tiny: test.Library { name = \"tiny\" tags = [\"t\"] }]",
)
class BasePlugin

/**
 * Depends on `test.base` and sets `owner` again, so its value outranks base's.
 */
@PluginDefaults(pluginId = "test.top", dependsOn = ["test.base"], defaults = "defaults = [test.Library: { owner = \"top\" }]")
class TopPlugin

/**
 * Requesting only this plugin applies `test.top` and `test.base` too, through the dependency
 * chain.
 */
@PluginDefaults(pluginId = "test.chain", dependsOn = ["test.top"])
class ChainPlugin

/**
 * Has no `dependsOn` link with `test.base`, so their conflicting `owner` values make them peers.
 */
@PluginDefaults(pluginId = "test.peer", defaults = "defaults = [test.Library: { owner = \"peer\" }]")
class PeerPlugin

@PluginDefaults(pluginId = "test.cycleA", dependsOn = ["test.cycleB"])
class CycleAPlugin

@PluginDefaults(pluginId = "test.cycleB", dependsOn = ["test.cycleA"])
class CycleBPlugin

/**
 * `test.absent` has no descriptor in the jar, so applying this plugin fails.
 */
@PluginDefaults(pluginId = "test.missing", dependsOn = ["test.absent"])
class MissingDependencyPlugin

/**
 * `prefabs` is a number rather than a list of prefabs, which the provider rejects as an unexpected
 * shape.
 */
@PluginDefaults(pluginId = "test.stale", prefabs = "prefabs = 3")
class StalePlugin

/**
 * `test.Nope` is not declared in `TEST_SCHEMA`, so these defaults fail with an unknown type.
 */
@PluginDefaults(pluginId = "test.bad", defaults = "defaults = [test.Nope: { level = 1 }]")
class BadDefaultPlugin

/**
 * The reaction is named by class-name string; `LibraryReaction` must stay at that fully qualified
 * name.
 */
@BindReaction(marker = "test.Library", reaction = "org.gradle.xdcl.provider.LibraryReaction")
class ProjectReactionPlugin

@BindReaction(marker = "xdcl.gradle.bootstrap.Settings", reaction = "org.gradle.xdcl.provider.SettingsReaction")
class SettingsReactionPlugin

/**
 * Carries no xdcl annotation, so it is not a declarative plugin and may be applied late.
 */
class PlainPlugin

interface MetaFacade {
    fun level(): Int
}

/**
 * The shape `LibraryReaction` asks for. For project b the reaction sees `b me 2 app`: name, owner
 * read through the provider, meta's level, and kind as a string.
 */
interface LibraryFacade {
    val name: String
    val owner: Provider<String>
    val meta: MetaFacade
    val kind: ConfigurationNode
}

class LibraryReaction {
    fun react(project: Project, library: LibraryFacade) {
        seen += "${library.name} ${library.owner.get()} ${library.meta.level()} ${library.kind.asString()}"
    }

    companion object {
        /**
         * Shared across all builds in the JVM; tests clear it before a run that checks it.
         */
        val seen = ArrayList<String>()
    }
}

interface SettingsFacade {
    val include: List<String>?
}

class SettingsReaction {
    fun react(settings: SettingsInternal, facade: SettingsFacade) {
        // A document with no `include` adds nothing.
        seen += facade.include.orEmpty()
        // A plugin applied here is applied after the plugins block.
        lateApply?.let { settings.services.get(PluginManagerInternal::class.java).apply(it) }
    }

    companion object {
        val seen = ArrayList<String>()
        /**
         * Set by a test before the build and reset in `finally`. When null, the reaction applies
         * nothing.
         */
        var lateApply: Class<*>? = null
    }
}

/** Every test plugin, by id, as its jar's descriptors name them. */
val TEST_PLUGINS = mapOf(
    "test.base" to BasePlugin::class.java, "test.top" to TopPlugin::class.java, "test.chain" to ChainPlugin::class.java,
    "test.peer" to PeerPlugin::class.java, "test.cycleA" to CycleAPlugin::class.java, "test.cycleB" to CycleBPlugin::class.java,
    "test.missing" to MissingDependencyPlugin::class.java, "test.stale" to StalePlugin::class.java,
    "test.bad" to BadDefaultPlugin::class.java, "test.projectReactions" to ProjectReactionPlugin::class.java,
    "test.settingsReactions" to SettingsReactionPlugin::class.java, "test.plain" to PlainPlugin::class.java,
    "org.gradle.kotlin.embedded-kotlin" to PlainPlugin::class.java,
)

/** A build in [dir], with the test plugins' jar in its `repo/` plugin repository. */
class TestBuild(val dir: File) {
    // One `Problems` for every run of this build, so a second `run` or `fail` adds to what earlier
    // runs reported.
    val problems = Problems()

    // For example, `test.base` becomes the entry `META-INF/gradle-plugins/test.base.properties`
    // holding `implementation-class=org.gradle.xdcl.provider.BasePlugin`. The schema goes in at
    // `META-INF/xdcl/test.xdcl`.
    init {
        val jar = File(dir, "repo/test-plugins.jar").apply { parentFile.mkdirs() }
        JarOutputStream(jar.outputStream()).use { out ->
            val entries = TEST_PLUGINS.mapKeys { "META-INF/gradle-plugins/${it.key}.properties" }
                .mapValues { "implementation-class=${it.value.name}" } + ("META-INF/xdcl/test.xdcl" to TEST_SCHEMA)
            entries.forEach { (name, text) ->
                out.putNextEntry(JarEntry(name))
                out.write(text.toByteArray())
            }
        }
    }

    /** Writes [text] to [path] under the build. */
    fun file(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs() }.writeText(text.trimIndent())

    /** A settings document that asks for [plugins] from the test repository, with [body] inside. */
    fun settings(vararg plugins: String, body: String = "") = file(
        "settings.gradle.xdcl",
        "Settings {\n    pluginManagement { repositories = [\"${File(dir, "repo").toURI()}\"] }\n" +
            "    plugins = [${plugins.joinToString { "{ id = \"$it\" apply = true }" }}]\n$body\n}",
    )

    // Each pair becomes a `-D` property, for example `LENIENT to "true"` or `"gradle.home" to
    // path`.
    fun run(vararg properties: Pair<String, String>): SettingsInternal = runBuild(dir, mapOf(*properties), problems)

    // The test fails here if the build completes without a `GradleException`.
    fun fail(vararg properties: Pair<String, String>): GradleException = assertFailsWith<GradleException> { run(*properties) }

    /** The ids of the problems reported, with their line when located. */
    fun problemIds(): List<String> = problems.reported.map { p -> p.id.name + (p.line?.let { ":$it" } ?: "") }
}

/** The fields of the project [path]'s evaluated document. */
fun SettingsInternal.projectFields(path: String): Map<String, Any> {
    // The frozen state must exist, meaning the settings document set up the schema registry.
    // Otherwise the assertion fails.
    val state = assertNotNull(services.get(XdclSchemaRegistryHolder::class.java).frozen())
    // Only an `Evaluated` outcome carries a definition; any other outcome fails the assertion.
    val outcome = assertIs<XdclProjectOutcome.Evaluated>(assertNotNull(state.projectConfiguration(path)).outcome)
    return assertNotNull(outcome.definition).record.fields
}
