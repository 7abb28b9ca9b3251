/*
 * Checks the settings side of the provider. It covers binding the root name, includes and
 * repositories, reaching plugin management, refusing a project document with no xdcl settings
 * document and refusing unsupported targets. It also checks located failures for parse, evaluation
 * and schema errors, and lenient evaluation. Most tests write `settings.gradle.xdcl` directly
 * rather than through `TestBuild.settings`, so no plugin repository or plugins are involved.
 * Problems from every run of one `TestBuild` pile up, and the checks on `problemIds` depend on
 * that.
 */
package org.gradle.xdcl.provider

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.gradle.api.GradleException
import org.gradle.api.internal.initialization.ClassLoaderScope
import org.gradle.api.internal.initialization.ScriptHandlerInternal
import org.gradle.api.problems.Problems
import org.gradle.groovy.scripts.ScriptSource
import org.junit.jupiter.api.io.TempDir

class SettingsJobsTest {
    @TempDir
    lateinit var dir: File

    private val build by lazy { TestBuild(dir) }

    @Test
    fun `settings bind the root name, includes and dependency repositories`() {
        // Written directly, so this build asks for no plugins and has no plugin repository.
        build.file(
            "settings.gradle.xdcl",
            """
            Settings {
                rootProject { name = "shop" }
                include = [":a:b", ":c"]
                dependencyResolutionManagement { repositories = [mavenCentral, "file:/srv/m2"] }
            }
            """,
        )
        val settings = build.run()
        assertEquals("shop", settings.rootProject.name)
        // `:a:b` creates `:a` as a direct child of the root with `:a:b` beneath it, so the root
        // has two children.
        assertEquals(listOf(":a", ":c"), settings.rootProject.children.map { it.path })
        // The project directory follows the path: `:a:b` maps to `a/b` under the build directory.
        assertEquals(File(dir, "a/b"), settings.rootProject.children[0].children.single().projectDir)
        // A built-in repository name carries no url, so it shows as `null`. A string becomes a
        // repository named `maven` with that url.
        assertEquals(
            listOf("mavenCentral null", "maven file:/srv/m2"),
            settings.dependencyResolutionManagement.repositories.map { "${it.name} ${it.url}" },
        )
    }

    @Test
    fun `plugin management repositories and included builds reach the settings`() {
        build.file(
            "settings.gradle.xdcl",
            """
            Settings {
                pluginManagement {
                    repositories = [gradlePluginPortal, "file:/srv/plugins"]
                    includedBuilds = ["build-logic"]
                }
            }
            """,
        )
        val settings = build.run()
        assertEquals(
            listOf("gradlePluginPortal null", "maven file:/srv/plugins"),
            settings.pluginManagement.repositories.map { "${it.name} ${it.url}" },
        )
        assertEquals(listOf("build-logic"), settings.pluginManagement.includedBuilds)
    }

    @Test
    fun `a project document needs an xdcl settings document, and other targets are refused`() {
        // A project document is present but there is no settings document, so the schema registry
        // is never assembled.
        build.file("build.gradle.xdcl", "test.Library { }")
        assertEquals(
            "${File(dir, "build.gradle.xdcl")}: a build.gradle.xdcl requires the build's settings to be a " +
                "settings.gradle.xdcl (the schema registry is assembled at settings time)",
            build.fail().message,
        )
        // The factory is made directly with an empty registry holder, so `apply` can be tried on
        // an unsupported target.
        val plugin = XdclScriptPluginFactory(DefaultXdclSchemaRegistryHolder(), Problems())
            .create(ScriptSource(File(dir, "build.gradle.xdcl")), ScriptHandlerInternal(), ClassLoaderScope(), ClassLoaderScope(), true)
        val failure = assertFailsWith<GradleException> { plugin.apply("a string") }
        assertTrue(failure.message!!.endsWith("xdcl scripts are not supported for java.lang.String targets"))
    }

    @Test
    fun `project documents are evaluated once projects are loaded, refuse plugins, and fail located unless lenient`() {
        build.settings("test.base", body = "include = [\":a\", \":b\"]")
        build.file("a/build.gradle.xdcl", "test.Library { name = \"a\" }")
        build.file("b/build.gradle.xdcl", "test.Library {\n    name = \"b\"\n    colour = \"red\"\n}")
        assertEquals(
            "${File(dir, "b/build.gradle.xdcl")}:3:5:unknown property 'colour' of type 'test.Library'",
            build.fail().message,
        )
        // The failure is also reported as a problem carrying its line.
        assertEquals(listOf("xdcl-evaluation-error:3"), build.problemIds())
        // With the lenient property set to `true` the same documents no longer fail the build, and
        // a is still evaluated.
        assertEquals("a", build.run(LENIENT to "true").projectFields(":a")["name"])

        build.file("b/build.gradle.xdcl", "test.Library { }\nplugins { }")
        assertEquals(
            "${File(dir, "b/build.gradle.xdcl")}:2:1:project-local plugins are not supported in v1; declare plugins in settings.plugins",
            build.fail().message,
        )
        // `last()` because this build's earlier runs already reported problems.
        assertEquals("xdcl-project-local-plugins:2", build.problemIds().last())
    }

    @Test
    fun `parse, evaluation and schema errors fail located`() {
        val settingsFile = File(dir, "settings.gradle.xdcl")
        // The missing comma between the two strings is reported at the second one, column 21.
        build.file("settings.gradle.xdcl", "Settings {\n    include = [\":a\" \":b\"]\n}")
        assertEquals("$settingsFile:2:21:expected ',' or ']' but found \":b\"", build.fail().message)
        build.file("settings.gradle.xdcl", "Settings {\n    rootProject { title = \"x\" }\n}")
        assertEquals("$settingsFile:2:19:unknown property 'title' of type 'xdcl.gradle.bootstrap.RootProject'", build.fail().message)

        // An included build's schema redeclares a type of the test plugins' schema and names an unknown one.
        build.file("dup/META-INF/gradle-plugins/test.dup.properties", "implementation-class=${PlainPlugin::class.java.name}")
        build.file("dup/META-INF/xdcl/dup.xdcl", "test.Meta { level = \"Int\" }\ntest.Extra { thing = \"Missing\" }")
        build.file(
            "settings.gradle.xdcl",
            """
            Settings {
                pluginManagement { repositories = ["${File(dir, "repo").toURI()}"] includedBuilds = ["dup"] }
                plugins = [{ id = "test.base" apply = true }, { id = "test.dup" apply = true }]
            }
            """,
        )
        val schema = File(dir, "dup/META-INF/xdcl/dup.xdcl")
        // The two schema errors come in one message, joined by a newline.
        assertEquals("$schema:1:1:type 'test.Meta' is declared twice\n$schema:2:22:unknown type 'test.Missing'", build.fail().message)
        // The first two ids come from the two earlier failing settings documents in this test; the
        // two schema errors follow.
        assertEquals(
            listOf("xdcl-parse-error:2", "xdcl-evaluation-error:2", "xdcl-schema-error:1", "xdcl-schema-error:2"),
            build.problemIds(),
        )
    }

    @Test
    fun `documents follow the grammar and the schema`() {
        // Keeps only the `line:column:message` part after the settings file's path.
        fun error(text: String): String {
            build.file("settings.gradle.xdcl", text)
            return build.fail().message!!.substringAfter("settings.gradle.xdcl:")
        }
        assertEquals("1:23:unterminated string", error("Settings { include = [\"a] }"))
        assertEquals("1:12:expected a property name or '}' but found '='", error("Settings { = }"))
        assertEquals("1:1:unknown type 'Setings'", error("Setings { }"))
        assertEquals("2:1:a document defines one top-level body, but 'Settings' is another", error("Settings { }\nSettings { }"))
        // `include` expects a list of strings, so a plain string is rejected at its own column.
        assertEquals("1:22:expected [String] but found a string", error("Settings { include = \"a\" }"))
        // `jcenter` is neither a built-in repository name nor a string, the two forms the type
        // allows.
        assertEquals(
            "1:61:expected xdcl.gradle.bootstrap.BuiltinRepository|String but found 'jcenter'",
            error("Settings { dependencyResolutionManagement { repositories = [jcenter] } }"),
        )
    }

    private companion object {
        /**
         * The `-D` property that makes project evaluation lenient.
         */
        const val LENIENT = XdclApply.LENIENT_SYNC_PROPERTY
    }
}
