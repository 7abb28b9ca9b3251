// Stand-in for Gradle's ScriptHandlerInternal and ClassPath.
package org.gradle.api.internal.initialization

import java.io.File
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.initialization.dsl.ScriptHandler

/** A script's classpath: its repositories, dependencies and the `classpath` configuration. */
class ScriptHandlerInternal : ScriptHandler {
    val dependencies = DependencyHandler()

    val repositories = RepositoryHandler()

    val configurations = ConfigurationContainer(Configuration("classpath", dependencies))

    /** The `classpath` configuration's files as they are now. */
    val instrumentedScriptClassPath: ClassPath
        get() = ClassPath(configurations.getByName("classpath").files.toList())
}

/** A list of classpath entries. */
class ClassPath(val asFiles: List<File>)
