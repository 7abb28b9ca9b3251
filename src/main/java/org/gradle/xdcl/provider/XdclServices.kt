/*
 * Registers two build-scoped holders by adding a provider object whose @Provides factory methods
 * the service registry calls, so each build gets one holder for frozen settings state and one for
 * universe composition.
 */
package org.gradle.xdcl.provider

import org.gradle.api.xdcl.internal.UniverseCompositionHolder
import org.gradle.internal.service.Provides
import org.gradle.internal.service.ServiceRegistration
import org.gradle.internal.service.ServiceRegistrationProvider
import org.gradle.internal.service.scopes.AbstractGradleModuleServices

/**
 * Registers the build-scoped xdcl services.
 */
class XdclServices : AbstractGradleModuleServices() {

    override fun registerBuildServices(registration: ServiceRegistration) {
        registration.addProvider(BuildServices)
    }

    @Suppress("unused")
    private object BuildServices : ServiceRegistrationProvider {
        @Provides
        fun createXdclSchemaRegistryHolder(): XdclSchemaRegistryHolder =
            DefaultXdclSchemaRegistryHolder()

        @Provides
        fun createUniverseCompositionHolder(): UniverseCompositionHolder =
            DefaultUniverseCompositionHolder()
    }
}
