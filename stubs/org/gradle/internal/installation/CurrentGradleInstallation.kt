// Stand-in for Gradle's CurrentGradleInstallation and GradleInstallation.
package org.gradle.internal.installation

import java.io.File

/** The distribution the build runs from, when it runs from one. */
class CurrentGradleInstallation(val installation: GradleInstallation?)

/** A distribution, by its home directory. */
class GradleInstallation(val gradleHome: File)
