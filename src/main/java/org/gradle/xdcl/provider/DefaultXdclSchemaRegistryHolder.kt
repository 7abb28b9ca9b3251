package org.gradle.xdcl.provider

/**
 * The production [XdclSchemaRegistryHolder]: holds the [XdclBuildState] frozen once per build.
 */
internal class DefaultXdclSchemaRegistryHolder : XdclSchemaRegistryHolder {
    @Volatile
    private var state: XdclBuildState? = null

    /**
     * Freezing twice throws IllegalStateException and leaves the first state in place.
     */
    override fun freeze(state: XdclBuildState) {
        check(this.state == null) { "the xdcl schema registry was already frozen for this build" }
        this.state = state
    }

    override fun frozen(): XdclBuildState? = state
}
