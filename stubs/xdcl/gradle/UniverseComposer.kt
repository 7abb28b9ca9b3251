// Stand-in for the xdcl engine's composition of the schemas a build sees.
package xdcl.gradle

import java.io.File
import org.gradle.api.internal.initialization.Configuration
import org.gradle.api.xdcl.internal.UniverseComposition
import xdcl.classpath.SchemaRoot

/** An included build on the settings classpath, by its directory. */
class AppliedBuildRef(val dir: File)

/** Composes the schema roots of a build: the plugin jars' and the included builds'. */
object UniverseComposer {
    fun compose(
        schemaRoots: List<SchemaRoot> = emptyList(),
        appliedBuilds: List<AppliedBuildRef> = emptyList(),
    ): UniverseComposition = UniverseComposition(
        schemaRoots + appliedBuilds.flatMap { build ->
            File(build.dir, "META-INF/xdcl").listFiles { file -> file.name.endsWith(".xdcl") }.orEmpty()
                .sorted().map { SchemaRoot(it.path, it.readText()) }
        },
    )

    /** The directory entries of the resolved [configuration]: the included builds. */
    fun appliedBuildRefs(configuration: Configuration): List<AppliedBuildRef> =
        configuration.files.filter { it.isDirectory }.map(::AppliedBuildRef)
}
