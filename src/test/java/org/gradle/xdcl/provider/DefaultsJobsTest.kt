/*
 * Checks how plugin defaults, settings defaults, a project's own defaults and prefabs combine into
 * the fields of evaluated project documents, and how authority between plugins follows
 * `dependsOn`. Each build test writes a settings document and project documents through
 * `TestBuild`, runs the build, then reads fields with `projectFields` and reported problems with
 * `problemIds`. The last test calls `GradleStrata` directly on a hand-made dependency graph, with
 * no build involved.
 */
package org.gradle.xdcl.provider

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import xdcl.defaults.ContributorId

class DefaultsJobsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy because JUnit fills `dir` only after construction; building `TestBuild` writes the test
     * plugins' jar into that directory.
     */
    private val build by lazy { TestBuild(dir) }

    @Test
    fun `defaults layer plugin, settings and project strata, plugin authority and prefabs`() {
        // Asking for `test.top` also brings in `test.base`, which it depends on; the settings
        // default for `RootProject` supplies the root name.
        build.settings(
            "test.top",
            body = """
                defaults = [test.Library: { kind = app }, RootProject: { name = "fromDefault" }]
                rootProject { }
                include = [":a", ":b", ":c"]
            """,
        )
        build.file("a/build.gradle.xdcl", "test.Library { name = \"a\" }")
        // Project b carries its own default `kind = lib`, which wins over the settings default
        // `app`.
        build.file("b/build.gradle.xdcl", "test.Library { name = \"b\" defaults = [test.Library: { kind = lib }] }")
        // `tiny` is the prefab shipped by `test.base`, so c gets that prefab's name `"tiny"` and
        // tags `["t"]` without writing them.
        build.file("c/build.gradle.xdcl", "tiny { }")
        val settings = build.run()
        assertEquals("fromDefault", settings.rootProject.name)
        // test.top depends on test.base, so its owner wins over test.base's; the settings' kind wins over both.
        val a = settings.projectFields(":a")
        // Owner: `top` beats `base` because test.top depends on test.base. Kind: the settings
        // default `app` beats the plugin's `lib`.
        assertEquals(listOf("top", "app"), listOf(a["owner"], (a["kind"] as xdcl.eval.Symbol).name))
        assertEquals("lib", (settings.projectFields(":b")["kind"] as xdcl.eval.Symbol).name)
        val c = settings.projectFields(":c")
        assertEquals(listOf("tiny", listOf("t")), listOf(c["name"], c["tags"]))
        assertEquals(emptyList<String>(), build.problemIds())
    }

    @Test
    fun `peers that disagree leave the field unset and warn, and a dependency cycle warns`() {
        // `test.base` and `test.peer` both set `owner`, and neither depends on the other;
        // `test.cycleA` and `test.cycleB` depend on each other.
        build.settings("test.base", "test.peer", "test.cycleA", "test.cycleB", body = "include = [\":a\"]")
        build.file("a/build.gradle.xdcl", "test.Library { name = \"a\" }")
        val settings = build.run()
        assertNull(settings.projectFields(":a")["owner"])
        assertEquals(listOf("xdcl-plugin-dependency-cycle:3", "xdcl-conflicting-defaults:3"), build.problemIds())
        assertTrue(build.problems.reported[0].label!!.startsWith("plugin dependency cycle: test.cycleA → test.cycleB → test.cycleA;"))
        assertEquals(
            "conflicting defaults for 'test.Library.owner': 'test.base' gives \"base\", 'test.peer' gives \"peer\"; none is taken",
            build.problems.reported[1].label,
        )
    }

    @Test
    fun `a stale prefab carrier and a default of an unknown type fail`() {
        build.settings("test.stale")
        assertTrue(
            build.fail().message!!.startsWith(
                "test.stale (plugin defaults):2:11:plugin 'test.stale' ships its prefabs in an unexpected shape for " +
                    "'prefabs'; rebuild the plugin",
            ),
        )
        // Same build with a rewritten settings document; problems pile up across runs, so only the
        // last reported one is checked.
        build.settings("test.bad")
        assertEquals("test.bad (plugin defaults):2:13:unknown type 'test.Nope'", build.fail().message)
        assertEquals("test.bad (plugin defaults)", build.problems.reported.last().path)
    }

    @Test
    fun `plugin authority follows dependsOn reachability, and a cycle makes peers`() {
        // `a` reaches `c` through `b`, while `x` and `y` reach each other.
        val graph = mapOf("a" to setOf("b"), "b" to setOf("c"), "x" to setOf("y"), "y" to setOf("x"))
        val authority = GradleStrata.pluginAuthority(graph)
        // `a` outranks `c` because `c` can be reached from it. `c` cannot reach `a`, so the
        // reverse does not hold.
        assertTrue(authority.outranks(ContributorId("a"), ContributorId("c")))
        assertFalse(authority.outranks(ContributorId("c"), ContributorId("a")))
        // In a cycle each member reaches the other, so neither outranks the other and they count
        // as peers.
        assertFalse(authority.outranks(ContributorId("x"), ContributorId("y")))
        // The cycle is given as a path that starts and ends on the same id. An acyclic graph gives
        // null.
        assertEquals(listOf("x", "y", "x"), GradleStrata.pluginCycle(graph))
        assertNull(GradleStrata.pluginCycle(mapOf("a" to setOf("b"))))
    }
}
