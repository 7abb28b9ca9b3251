package org.gradle.xdcl.provider

import java.util.Collections
import java.util.HashSet
import org.gradle.api.Project
import xdcl.defaults.AuthorityOrder
import xdcl.defaults.Contribution
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.PrefabResolver
import xdcl.eval.QName
import xdcl.eval.SchemaRegistry
import xdcl.eval.noPrefabs
import xdcl.gradle.reaction.ReactionRegistry

/**
 * Everything the build evaluates against: the merged schemas, the reaction registry
 * and its loader, the defaults environment and the build's contributions.
 */
class XdclBuildState(
    val registry: SchemaRegistry,
    val reactions: ReactionRegistry?,
    val reactionLoader: ClassLoader?,
    val defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
    val buildContributions: List<Contribution> = emptyList(),
    val authority: AuthorityOrder = AuthorityOrder.NONE,
    val prefabResolver: PrefabResolver = noPrefabs,
) {
    /**
     * (marker, context) pairs already warned unhandled for this build - the
     * warn-once ledger behind [shouldWarnUnhandled].
     */
    private val warnedUnhandled = Collections.synchronizedSet(HashSet<String>())

    /** The per-project configurations, keyed by project path and stored once per build. */
    @Volatile
    private var projectConfigurations: Map<String, XdclProjectConfiguration>? = null

    internal fun storeProjectConfigurations(configurations: Map<String, XdclProjectConfiguration>) {
        // Storing twice throws IllegalStateException and keeps the first map.
        check(projectConfigurations == null) {
            "the xdcl project configurations were already stored for this build"
        }
        projectConfigurations = configurations
    }

    /** The project's configuration, or null when none was stored. */
    internal fun projectConfiguration(projectPath: String): XdclProjectConfiguration? =
        projectConfigurations?.get(projectPath)

    /**
     * True exactly once per (marker, project | settings): the first time a given
     * declaration meets a given kind of context unhandled. The bootstrap settings
     * marker is exempt.
     */
    fun shouldWarnUnhandled(qname: QName, context: Any): Boolean {
        // The bootstrap settings marker never warns and is never recorded in the ledger.
        if (qname.parts == BOOTSTRAP_SETTINGS_PARTS) return false
        // Any non-Project context counts as settings. All projects share one key per marker, so a
        // marker warns once across all projects, not once per project.
        val scope = if (context is Project) "project" else "settings"
        // add returns true only for a new key; the synchronized set keeps two concurrent callers
        // from both getting true.
        return warnedUnhandled.add("$qname|$scope")
    }

    private companion object {
        /**
         * Compared with qname.parts as a list, so the match is exact and element by element.
         */
        val BOOTSTRAP_SETTINGS_PARTS = listOf("xdcl", "gradle", "bootstrap", "Settings")
    }
}
