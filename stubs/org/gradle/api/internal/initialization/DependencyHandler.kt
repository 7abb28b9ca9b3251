// Stand-in for Gradle's DependencyHandler.
package org.gradle.api.internal.initialization

import java.io.File

/** A script handler's dependencies: the artifact transforms, by artifact type. */
class DependencyHandler {
    private val transforms = HashMap<String, (File) -> List<Any>>()

    fun registerTransform(artifactType: String, transform: (File) -> List<Any>) {
        transforms[artifactType] = transform
    }

    internal fun transform(artifactType: String): ((File) -> List<Any>)? = transforms[artifactType]
}
