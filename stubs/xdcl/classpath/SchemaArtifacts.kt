// Stand-in for the xdcl engine's schema extraction from plugin jars.
package xdcl.classpath

import java.util.jar.JarFile
import org.gradle.api.internal.initialization.Configuration
import org.gradle.api.internal.initialization.DependencyHandler

/** One schema document: its [documentName] and [text]. */
class SchemaRoot(val documentName: String, val text: String)

/** The schemas under `META-INF/xdcl/` in the jars of a classpath. */
object SchemaArtifacts {
    private const val ARTIFACT_TYPE = "xdcl-schema"

    /** Registers the jar-to-schema extraction on [dependencies]. */
    fun registerTransform(dependencies: DependencyHandler) {
        dependencies.registerTransform(ARTIFACT_TYPE) { file ->
            if (!file.isFile) return@registerTransform emptyList()
            JarFile(file).use { jar ->
                jar.entries().toList()
                    .filter { it.name.startsWith("META-INF/xdcl/") && it.name.endsWith(".xdcl") }
                    .map { entry -> SchemaRoot("${file.name}!/${entry.name}", jar.getInputStream(entry).use { it.reader().readText() }) }
            }
        }
    }

    /** Each schema of [configuration]'s jars, through the registered extraction. */
    fun schemaRoots(configuration: Configuration): List<SchemaRoot> =
        configuration.artifacts(ARTIFACT_TYPE).map { it as SchemaRoot }
}
