package org.gradle.xdcl.provider

import org.gradle.api.xdcl.internal.UniverseComposition
import org.gradle.api.xdcl.internal.UniverseCompositionHolder

/**
 * Build-scoped home for the composed [UniverseComposition], handed in through
 * [UniverseCompositionHolder]. Frozen once per build and read back through [composition].
 */
internal class DefaultUniverseCompositionHolder : UniverseCompositionHolder {
    @Volatile
    private var frozen: UniverseComposition? = null

    override fun freeze(composition: UniverseComposition) {
        // A second freeze in the same build throws IllegalStateException and keeps the first
        // composition.
        check(frozen == null) { "the universe composition was already frozen for this build" }
        frozen = composition
    }

    /**
     * Null until freeze has run.
     */
    fun composition(): UniverseComposition? = frozen
}
