/*
 * Checks how requested plugins are applied and what follows from them. It covers schema lookup
 * from the plugin jar, the distribution repository and version pinning on the settings
 * buildscript, transitive `dependsOn` application, refusing a declarative plugin applied late, and
 * which classes count as declarative. `applied()` lists the plugin classes that end up in the
 * shared plugin manager's container.
 */
package org.gradle.xdcl.provider

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.plugins.PluginManagerInternal
import org.gradle.util.GradleVersion
import org.junit.jupiter.api.io.TempDir
import xdcl.eval.QName
import xdcl.eval.Symbol

class PluginJobsTest {
    @TempDir
    lateinit var dir: File

    private val build by lazy { TestBuild(dir) }

    /**
     * Lists the classes in the container's iteration order.
     */
    private fun SettingsInternal.applied(): List<Class<*>> =
        services.get(PluginManagerInternal::class.java).pluginContainer.map { it.javaClass }

    @Test
    fun `requested plugins are applied, serve their schema, and built-in libraries are pinned`() {
        // `home/repo` is created so that `gradle.home` names a directory with a repository inside
        // it.
        val home = File(dir, "home").apply { File(this, "repo").mkdirs() }
        // The short id `embedded-kotlin` ends up as `PlainPlugin`, the class the jar registers
        // under `org.gradle.kotlin.embedded-kotlin`.
        build.settings("test.base", "embedded-kotlin", body = "include = [\":app\"]")
        build.file("app/build.gradle.xdcl", "test.Library { name = \"app\" kind = app }")
        val settings = build.run("gradle.home" to home.path)
        assertEquals(listOf(BasePlugin::class.java, PlainPlugin::class.java), settings.applied())
        // The bare `app` resolves to a `test.Kind` symbol through the schema shipped in the jar.
        assertEquals(Symbol(QName.of("test.Kind"), "app"), settings.projectFields(":app")["kind"])

        val distribution = settings.buildscript.repositories.single()
        assertEquals("gradleDistribution", distribution.name)
        assertEquals(File(home, "repo").toURI(), distribution.url)
        // Only the `org.gradle` `gradle-xdcl-*` modules and the `org.xdcl` group are served from
        // the distribution repository.
        assertEquals(listOf("module \\Qorg.gradle\\E:gradle-xdcl-.*", "group org.xdcl"), distribution.contentDescriptor.includes)
        val classpath = settings.buildscript.configurations.getByName("classpath")
        // Only `org.gradle:gradle-xdcl-jvm` is pinned to the running Gradle version. Another
        // `org.gradle` module, and the same name under `org.xdcl`, keep the version they asked
        // for.
        assertEquals("org.gradle:gradle-xdcl-jvm:${GradleVersion.current().version}", classpath.select("org.gradle:gradle-xdcl-jvm:1.0"))
        assertEquals("org.gradle:gradle-core:1.0", classpath.select("org.gradle:gradle-core:1.0"))
        assertEquals("org.xdcl:gradle-xdcl-jvm:1.0", classpath.select("org.xdcl:gradle-xdcl-jvm:1.0"))
    }

    @Test
    fun `plugins that applied plugins depend on are applied transitively, and a missing one fails`() {
        build.settings("test.chain")
        // The requested plugin comes first, followed by its dependencies in chain order.
        assertEquals(listOf(ChainPlugin::class.java, TopPlugin::class.java, BasePlugin::class.java), build.run().applied())
        build.settings("test.missing")
        assertTrue(
            build.fail().message!!.startsWith(
                "plugin 'test.missing' declares a dependency on plugin 'test.absent', but no " +
                    "'META-INF/gradle-plugins/test.absent.properties' descriptor was found on the settings classpath",
            ),
        )
    }

    @Test
    fun `a declarative plugin applied after the plugins block fails the build`() {
        build.settings("test.settingsReactions")
        try {
            // `PlainPlugin` has no xdcl annotation, so applying it from a settings reaction is
            // allowed.
            SettingsReaction.lateApply = PlainPlugin::class.java
            assertTrue(build.run().applied().contains(PlainPlugin::class.java))
            SettingsReaction.lateApply = BasePlugin::class.java
            assertTrue(build.fail().message!!.contains("the declarative settings plugin '${BasePlugin::class.java.name}' was applied outside"))
            assertEquals(listOf("xdcl-declarative-plugin-outside-plugins-block:3"), build.problemIds())
        } finally {
            // Reset so that later builds in the same JVM do not apply a plugin from the reaction.
            SettingsReaction.lateApply = null
        }
    }

    @Test
    fun `declarative plugins are those that carry an xdcl annotation`() {
        // `BasePlugin` has `@PluginDefaults`, `ProjectReactionPlugin` has `@BindReaction`, and
        // `PlainPlugin` has neither.
        assertEquals(
            listOf(true, true, false),
            listOf(BasePlugin::class.java, ProjectReactionPlugin::class.java, PlainPlugin::class.java).map(DeclarativePlugins::isDeclarative),
        )
    }
}
