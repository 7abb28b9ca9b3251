// Stand-in for Gradle's Project.
package org.gradle.api

/** A project of the build, as reactions and the provider see it. */
interface Project {
    val providers: ProviderFactory
    val gradle: Gradle
}
