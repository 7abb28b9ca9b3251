// Stand-in for the xdcl engine's defaults and prefabs composer.
package xdcl.defaults

import xdcl.data.ast.BlockValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.Name
import xdcl.data.ast.Value
import xdcl.data.ast.XdclFile
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DefaultsRuleResolver
import xdcl.eval.EvalError
import xdcl.eval.Evaluation
import xdcl.eval.PrefabResolver
import xdcl.eval.QName
import xdcl.eval.Record
import xdcl.eval.RegistryWarning
import xdcl.eval.SchemaRegistry
import xdcl.eval.Symbol

/** A rung of the defaults ladder. */
data class StratumId(val label: String)

/** The ladder: its strata from lowest to highest. */
class Strata private constructor(val order: List<StratumId>) {
    fun rank(stratum: StratumId): Int = order.indexOf(stratum)

    companion object {
        fun of(order: List<StratumId>): Strata = Strata(order)
    }
}

/** Who authored a contribution. */
data class ContributorId(val id: String)

/** Which contributor outranks which within one stratum. */
class AuthorityOrder private constructor(private val reaches: Map<ContributorId, Set<ContributorId>>) {
    /** [a] outranks [b] when it reaches [b] and [b] does not reach it back. */
    fun outranks(a: ContributorId, b: ContributorId): Boolean =
        b in reaches[a].orEmpty() && a !in reaches[b].orEmpty()

    companion object {
        val NONE = AuthorityOrder(emptyMap())

        /** Each contributor outranks those it reaches through [graph]'s edges. */
        fun reachability(graph: Map<ContributorId, Set<ContributorId>>): AuthorityOrder =
            AuthorityOrder(
                graph.keys.associateWith { from ->
                    val seen = LinkedHashSet<ContributorId>()
                    val pending = ArrayDeque(graph[from].orEmpty())
                    while (pending.isNotEmpty()) pending.removeLast().let { if (seen.add(it)) pending.addAll(graph[it].orEmpty()) }
                    seen
                },
            )

        /** One cycle of [graph], its first id repeated at the end, or null. */
        fun findCycle(graph: Map<ContributorId, Set<ContributorId>>): List<ContributorId>? {
            val visited = HashSet<ContributorId>()
            fun visit(node: ContributorId, path: List<ContributorId>): List<ContributorId>? {
                val at = path.indexOf(node)
                if (at >= 0) return path.subList(at, path.size) + node
                if (!visited.add(node)) return null
                return graph[node].orEmpty().firstNotNullOfOrNull { visit(it, path + node) }
            }
            return graph.keys.firstNotNullOfOrNull { visit(it, emptyList()) }
        }
    }
}

/**
 * One entry of a document's `defaults` or `prefabs` ([rule]): `key: value`. [key] is null when the rule
 * property is not a map; [resolve] reports that.
 */
class Contribution(
    val documentName: String,
    val stratum: StratumId,
    val author: ContributorId,
    val rule: String,
    val key: Name?,
    val value: Value,
)

/** What [DefaultsComposer.resolve] found; [prefabResolver] picks the prefabs up to a stratum. */
class ResolvedDefaults internal constructor(
    val environment: DefaultsEnvironment,
    val ruleResolver: DefaultsRuleResolver,
    internal val prefabs: Map<String, List<Candidate>>,
    internal val strata: Strata,
    internal val authority: AuthorityOrder,
)

/** The prefabs of the strata up to the one labelled [label]. */
fun ResolvedDefaults.prefabResolver(label: String): PrefabResolver {
    val top = strata.order.indexOfFirst { it.label == label }
    return PrefabResolver { name ->
        prefabs[name]?.filter { strata.rank(it.contribution.stratum) <= top }?.takeIf { it.isNotEmpty() }
            ?.let { DefaultsComposer.choose(it, strata, authority) as Record? }
    }
}

/** An evaluated contribution for one (type, field) or prefab name, located at [loc]. */
internal class Candidate(val contribution: Contribution, val value: Any, val loc: Int)

/** Collects and resolves defaults and prefabs along a [Strata] ladder. */
object DefaultsComposer {
    /** Reads the default of a (type, field) from the environment. */
    val ruleResolver = DefaultsRuleResolver { environment, type, field -> environment.defaults[type to field] }

    /** The entries of each top-level body's rule properties, contributed at [stratum] by [author]. */
    fun contributionsFor(
        documentName: String,
        file: XdclFile,
        registry: SchemaRegistry,
        stratum: StratumId,
        author: ContributorId,
    ): List<Contribution> =
        file.bodies.flatMap { body -> SchemaRegistry.RULE_PROPERTIES.mapNotNull { registry.ruleProperty(body, it) } }
            .flatMap { property ->
                val rule = property.name.name
                (property.value as? MapValue)?.entries?.map { Contribution(documentName, stratum, author, rule, it.key, it.value) }
                    ?: listOf(Contribution(documentName, stratum, author, rule, null, property.value))
            }

    /**
     * Validates each contribution against [registry] and picks, per (type, field) and per prefab name,
     * the value of the highest stratum that no other contributor there outranks; contributors left
     * that disagree give no value and a warning.
     */
    fun resolve(
        contributions: List<Contribution>,
        strata: Strata,
        authority: AuthorityOrder,
        registry: SchemaRegistry,
    ): ResolvedDefaults {
        val errors = ArrayList<EvalError>()
        val defaults = LinkedHashMap<Pair<QName, String>, MutableList<Candidate>>()
        val prefabs = LinkedHashMap<String, MutableList<Candidate>>()
        for (contribution in contributions) {
            val evaluation = Evaluation(registry, contribution.documentName)
            val key = contribution.key
            val block = contribution.value as? BlockValue
            when {
                key == null -> evaluation.error(contribution.value.loc, "'${contribution.rule}' must be a map of 'name: { … }' entries")
                block == null -> evaluation.error(contribution.value.loc, "'${contribution.rule}' entry '${key.name}' must be a block")
                // A defaults entry reads as a block of its key's type; each field it sets is a candidate.
                contribution.rule == SchemaRegistry.DEFAULTS ->
                    evaluation.block(BlockValue(key, block.properties, key.loc, block.endLoc), null, null)?.let { record ->
                        record.fields.forEach { (field, value) ->
                            val loc = block.properties.first { it.name.name == field }.value.loc
                            defaults.getOrPut(record.type to field) { ArrayList() } += Candidate(contribution, value, loc)
                        }
                    }
                else -> evaluation.block(block, null, null)?.let {
                    prefabs.getOrPut(key.name) { ArrayList() } += Candidate(contribution, it, block.loc)
                }
            }
            errors += evaluation.errors
        }
        val warnings = ArrayList<RegistryWarning>()
        fun warner(what: String): (List<Candidate>) -> Unit = { left ->
            val values = left.joinToString(", ") { "'${it.contribution.author.id}' gives ${show(it.value)}" }
            warnings += RegistryWarning(left.first().contribution.documentName, left.first().loc, "conflicting $what: $values; none is taken")
        }
        val chosen = defaults.mapNotNull { (key, candidates) ->
            choose(candidates, strata, authority, warner("defaults for '${key.first}.${key.second}'"))?.let { key to it }
        }.toMap()
        // Prefabs are picked per stratum by prefabResolver; here only their conflicts are reported.
        prefabs.forEach { (name, candidates) -> choose(candidates, strata, authority, warner("prefabs '$name'")) }
        return ResolvedDefaults(DefaultsEnvironment(chosen, errors, warnings), ruleResolver, prefabs, strata, authority)
    }

    /** The value the highest-stratum candidates that nobody outranks agree on, else null and [onConflict]. */
    internal fun choose(
        candidates: List<Candidate>,
        strata: Strata,
        authority: AuthorityOrder,
        onConflict: (List<Candidate>) -> Unit = {},
    ): Any? {
        val top = candidates.maxOf { strata.rank(it.contribution.stratum) }
        val band = candidates.filter { strata.rank(it.contribution.stratum) == top }
        val left = band.filter { candidate -> band.none { authority.outranks(it.contribution.author, candidate.contribution.author) } }
        return left.map { it.value }.distinct().singleOrNull() ?: null.also { onConflict(left) }
    }

    private fun show(value: Any): String = when (value) {
        is String -> "\"$value\""
        is Symbol -> value.name
        else -> value.toString()
    }
}
