package org.gradle.xdcl.provider

import org.gradle.internal.service.scopes.Scope
import org.gradle.internal.service.scopes.ServiceScope

/**
 * Build-scoped holder for the [XdclBuildState] frozen during settings evaluation and read back
 * when each project is configured.
 */
@ServiceScope(Scope.Build::class)
interface XdclSchemaRegistryHolder {
    /** Publishes [state] for later [frozen] calls. */
    fun freeze(state: XdclBuildState)

    /** The state frozen by this build's settings evaluation, or null if nothing was frozen. */
    fun frozen(): XdclBuildState?
}
