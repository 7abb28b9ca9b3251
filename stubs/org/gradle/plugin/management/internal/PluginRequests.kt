// Stand-in for Gradle's PluginRequestInternal, DefaultPluginRequest and PluginRequests.
package org.gradle.plugin.management.internal

import org.gradle.plugin.use.internal.DefaultPluginId

/** A request for a plugin by id, to be resolved and, when [isApply], applied. */
interface PluginRequestInternal {
    val id: DefaultPluginId
    val isApply: Boolean
    val version: String?
    val origin: Origin

    /** Where a request came from. */
    enum class Origin { OTHER }
}

/**
 * A plugin request as the provider makes it. The stand-in host resolves by [id] alone, so it
 * ignores where the request was written ([scriptDisplayName], [lineNumber]) and the module,
 * original request and repository that a request may also carry.
 */
@Suppress("UNUSED_PARAMETER")
class DefaultPluginRequest(
    override val id: DefaultPluginId,
    override val isApply: Boolean,
    override val origin: PluginRequestInternal.Origin,
    scriptDisplayName: String,
    lineNumber: Int?,
    override val version: String?,
    module: String?,
    originalRequest: PluginRequestInternal?,
    repository: String?,
) : PluginRequestInternal

/** The plugin requests of a script, in order. */
class PluginRequests private constructor(
    private val requests: List<PluginRequestInternal>,
) : Iterable<PluginRequestInternal> {
    override fun iterator(): Iterator<PluginRequestInternal> = requests.iterator()

    companion object {
        fun of(requests: List<PluginRequestInternal>) = PluginRequests(requests)
    }
}
