// Stand-in for Gradle's RepositoryHandler.
package org.gradle.api.artifacts.dsl

import org.gradle.api.Action
import org.gradle.api.artifacts.repositories.MavenArtifactRepository

/** The repositories of a block, in the order they were added. */
class RepositoryHandler : Iterable<MavenArtifactRepository> {
    private val repositories = ArrayList<MavenArtifactRepository>()

    // The two well-known repositories are recorded by name only, with no url: nothing here
    // resolves remotely.
    fun mavenCentral(): MavenArtifactRepository = add(MavenArtifactRepository("mavenCentral"))

    fun gradlePluginPortal(): MavenArtifactRepository = add(MavenArtifactRepository("gradlePluginPortal"))

    fun maven(action: Action<MavenArtifactRepository>): MavenArtifactRepository =
        add(MavenArtifactRepository("maven").also(action::execute))

    override fun iterator(): Iterator<MavenArtifactRepository> = repositories.toList().iterator()

    private fun add(repository: MavenArtifactRepository): MavenArtifactRepository =
        repository.also { repositories.add(it) }
}
