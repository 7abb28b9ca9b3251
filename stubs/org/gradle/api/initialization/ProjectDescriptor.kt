// Stand-in for Gradle's ProjectDescriptor.
package org.gradle.api.initialization

import java.io.File

/** A project that the settings declare: its path, directory and child projects. */
class ProjectDescriptor(var name: String, val path: String, val projectDir: File) {
    val buildFile = File(projectDir, "build.gradle.xdcl")

    private val mutableChildren = ArrayList<ProjectDescriptor>()

    /** The child projects, in the order they were included. */
    val children: List<ProjectDescriptor>
        get() = mutableChildren.toList()

    /** The child [childName], made (in the directory of that name) when it is missing. */
    internal fun child(childName: String): ProjectDescriptor {
        val childPath = if (path == ":") ":$childName" else "$path:$childName"
        return mutableChildren.find { it.path == childPath }
            ?: ProjectDescriptor(childName, childPath, File(projectDir, childName)).also { mutableChildren.add(it) }
    }
}
