// Stand-in for Gradle's ProjectInternal.
package org.gradle.api.internal.project

import org.gradle.api.Gradle
import org.gradle.api.Project
import org.gradle.api.ProviderFactory
import org.gradle.api.initialization.ProjectDescriptor

/** The host's project for the settings' [descriptor]. */
class ProjectInternal(descriptor: ProjectDescriptor, override val gradle: Gradle) : Project {
    val path = descriptor.path

    override val providers = ProviderFactory()
}
