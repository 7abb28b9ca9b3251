// Stand-in for Gradle's GradleVersion.
package org.gradle.util

/** A host version. */
class GradleVersion private constructor(val version: String) {
    companion object {
        /** The stand-in host's own version. */
        fun current(): GradleVersion = GradleVersion("0.1.0-stand-in")
    }
}
