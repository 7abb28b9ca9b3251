package org.gradle.xdcl.provider

import xdcl.defaults.AuthorityOrder
import xdcl.defaults.ContributorId
import xdcl.defaults.Strata
import xdcl.defaults.StratumId

/**
 * Gradle's contributor vocabulary for the defaults engine (`xdcl.defaults`): the strata
 * of the ladder, how contributors are named, and the authority order among plugins.
 */
object GradleStrata {
    // Settings-level strata.
    val INIT = StratumId("init")
    /**
     * Declared before PROJECT here, but LADDER hands them to Strata.of as PLUGIN, SETTINGS,
     * PROJECT, INIT; only that order counts.
     */
    val SETTINGS = StratumId("settings")

    /** Project-level stratum. */
    val PROJECT = StratumId("project")

    /** Stratum of plugin default contributions. */
    val PLUGIN = StratumId("plugin")

    /** The ladder, in the order the strata are handed to [Strata.of]. */
    val LADDER: Strata = Strata.of(listOf(PLUGIN, SETTINGS, PROJECT, INIT))

    /** The single contributor of a stratum, named after the stratum's label. */
    fun soleAuthor(stratum: StratumId): ContributorId = ContributorId(stratum.label)

    /** The contributor for a plugin, named after its plugin id. */
    fun pluginAuthor(pluginId: String): ContributorId = ContributorId(pluginId)

    /** Authority among plugins, by reachability in their dependency graph. */
    fun pluginAuthority(dependencyGraph: Map<String, Set<String>>): AuthorityOrder =
        AuthorityOrder.reachability(authorityGraph(dependencyGraph))

    /** A cycle in the plugin dependency graph as plugin ids, or null when there is none. */
    fun pluginCycle(dependencyGraph: Map<String, Set<String>>): List<String>? =
        AuthorityOrder.findCycle(authorityGraph(dependencyGraph))?.map { it.id }

    /**
     * Turns plugin ids into ContributorIds; LinkedHashSet keeps each plugin's dependencies in
     * their given order. A plugin named only as a dependency gets no key of its own.
     */
    private fun authorityGraph(dependencyGraph: Map<String, Set<String>>): Map<ContributorId, Set<ContributorId>> =
        dependencyGraph.entries.associate { (from, tos) ->
            ContributorId(from) to tos.mapTo(LinkedHashSet()) { ContributorId(it) }
        }
}
