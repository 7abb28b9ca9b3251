// Stand-in for Gradle's GradleModuleServices and AbstractGradleModuleServices.
package org.gradle.internal.service.scopes

import org.gradle.internal.service.ServiceRegistration

/** A module's services, found through `java.util.ServiceLoader` and asked to register them. */
interface GradleModuleServices {
    fun registerBuildServices(registration: ServiceRegistration)
}

/** Registers nothing unless a module overrides it. */
abstract class AbstractGradleModuleServices : GradleModuleServices {
    override fun registerBuildServices(registration: ServiceRegistration) {}
}
