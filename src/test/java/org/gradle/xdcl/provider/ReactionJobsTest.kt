/*
 * Checks that reactions run against the documents they are bound to and receive facades filled
 * from the evaluated record. A type with no reaction produces a single warning for each kind of
 * context. The first test runs a whole build and watches the reactions' static `seen` lists and
 * the captured `System.err`. The second builds an `XdclBuildState` by hand and calls
 * `XdclApply.dispatch` and `shouldWarnUnhandled` directly.
 */
package org.gradle.xdcl.provider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.gradle.api.Gradle
import org.gradle.api.StartParameter
import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.internal.ServiceRegistry
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.project.ProjectInternal
import org.junit.jupiter.api.io.TempDir
import xdcl.eval.EffectiveDefinition
import xdcl.eval.QName
import xdcl.eval.Record
import xdcl.eval.SchemaRegistry
import xdcl.gradle.reaction.ReactionRegistry

class ReactionJobsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `reactions run for settings and project documents with bound facades`() {
        val build = TestBuild(dir)
        // a and b are `test.Library` documents that `LibraryReaction` handles; c and d are
        // `test.Meta` documents that no reaction handles.
        build.settings("test.base", "test.projectReactions", "test.settingsReactions", body = "include = [\":a\", \":b\", \":c\", \":d\"]")
        // a uses the block form `meta { }` and b uses the assignment form `meta = { }`; both reach
        // the facade.
        build.file("a/build.gradle.xdcl", "test.Library { name = \"a\" meta { level = 1 } }")
        build.file("b/build.gradle.xdcl", "test.Library { name = \"b\" owner = \"me\" kind = app meta = { level = 2 } }")
        build.file("c/build.gradle.xdcl", "test.Meta { level = 3 }")
        build.file("d/build.gradle.xdcl", "test.Meta { level = 4 }")
        // The lists are static and other tests write to them, so they are cleared first.
        LibraryReaction.seen.clear()
        SettingsReaction.seen.clear()
        // `System.err` is swapped out to capture warnings, and is put back in `finally` even if
        // the build throws.
        val err = System.err
        val captured = ByteArrayOutputStream()
        System.setErr(PrintStream(captured, true))
        try {
            build.run()
        } finally {
            System.setErr(err)
        }
        // a has no owner or kind of its own, so it gets `base` and `lib` from test.base's
        // defaults; b keeps its own values.
        assertEquals(listOf("a base 1 lib", "b me 2 app"), LibraryReaction.seen)
        assertEquals(listOf(":a", ":b", ":c", ":d"), SettingsReaction.seen)
        // c and d are both unhandled, yet only one warning appears because both are project
        // contexts.
        assertEquals(1, captured.toString().lines().count { "no reaction handles the activation of 'test.Meta'" in it })
    }

    @Test
    fun `a reaction runs only in its context, and an unhandled type warns once per kind of context`() {
        // Empty schema, and only the reactions bound by `ProjectReactionPlugin`, which react in
        // project contexts.
        val state = XdclBuildState(SchemaRegistry(emptyMap()), ReactionRegistry.scan(ProjectReactionPlugin::class.java), javaClass.classLoader)
        val gradle = Gradle(StartParameter(emptyMap()))
        val settings = SettingsInternal(dir, gradle, ServiceRegistry())
        val library = QName.of("test.Library")
        LibraryReaction.seen.clear()
        // Dispatching a `test.Library` definition in the settings context runs no project
        // reaction.
        XdclApply.dispatch(state, settings, EffectiveDefinition(Record(library, mapOf("name" to "x"))))
        assertEquals(emptyList<String>(), LibraryReaction.seen)
        // The dispatch above already warned for the settings.
        assertFalse(state.shouldWarnUnhandled(library, settings))
        val project = { path: String -> ProjectInternal(ProjectDescriptor(path, path, dir), gradle) }
        // The first project context still warns, because settings and projects are counted apart.
        // A second project, even a different one, does not.
        assertTrue(state.shouldWarnUnhandled(library, project(":a")))
        assertFalse(state.shouldWarnUnhandled(library, project(":b")))
        // The bootstrap `Settings` type does not warn in the settings context, even though no
        // settings reaction is registered in this state.
        assertFalse(state.shouldWarnUnhandled(QName.of("xdcl.gradle.bootstrap.Settings"), settings))
    }
}
