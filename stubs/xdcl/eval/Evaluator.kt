// Stand-in for the xdcl engine's schema registry and evaluator.
package xdcl.eval

import xdcl.data.ast.BlockValue
import xdcl.data.ast.Body
import xdcl.data.ast.ListValue
import xdcl.data.ast.LiteralValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NameValue
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.Value
import xdcl.data.ast.XdclFile
import xdcl.text.SourceMap

/** A field's type: a scalar, a list, a declared type, or a union whose first accepting branch wins. */
sealed interface TypeExpr

data class ScalarType(val name: String) : TypeExpr {
    override fun toString() = name
}

data class ListType(val element: TypeExpr) : TypeExpr {
    override fun toString() = "[$element]"
}

data class NamedType(val name: QName) : TypeExpr {
    override fun toString() = name.toString()
}

data class UnionType(val branches: List<TypeExpr>) : TypeExpr {
    override fun toString() = branches.joinToString("|")
}

/** A declared type: a record of [fields], or an enum when [symbols] is set. */
class TypeDecl(val name: QName, val fields: Map<String, TypeExpr>, val symbols: List<String>?)

/** The declared types that documents are evaluated against. */
class SchemaRegistry(val types: Map<QName, TypeDecl>) {
    /** The type named qualified, or by a simple name that exactly one type has. */
    fun resolveType(name: String): TypeDecl? =
        types[QName.of(name)] ?: types.values.singleOrNull { '.' !in name && it.name.simpleName == name }

    /** The body's [rule] property, one of [RULE_PROPERTIES]. */
    fun ruleProperty(body: Body, rule: String): PropertyAssignment? = body.properties.firstOrNull { it.name.name == rule }

    fun prefabRuleProperty(body: Body): PropertyAssignment? = ruleProperty(body, PREFABS)

    companion object {
        const val DEFAULTS = "defaults"
        const val PREFABS = "prefabs"

        /** Properties that carry defaults and prefabs rather than values: never evaluated. */
        val RULE_PROPERTIES = setOf(DEFAULTS, PREFABS)
    }
}

/** An evaluation error at [loc]..[endLoc] of [documentName]. */
class EvalError(val loc: Int, val documentName: String, val message: String, val endLoc: Int = loc)

/** A non-fatal finding about the defaults, at [loc] of [documentName]. */
class RegistryWarning(val documentName: String, val loc: Int, val message: String)

/** The resolved defaults, by (type, field), with what resolving them found. */
class DefaultsEnvironment(
    val defaults: Map<Pair<QName, String>, Any>,
    val errors: List<EvalError>,
    val warnings: List<RegistryWarning>,
) {
    companion object {
        val EMPTY = DefaultsEnvironment(emptyMap(), emptyList(), emptyList())
    }
}

/** Gives the default of a (type, field) from an environment, or null. */
fun interface DefaultsRuleResolver {
    fun resolve(environment: DefaultsEnvironment, type: QName, field: String): Any?
}

/** Gives the prefab record of a name, or null. */
fun interface PrefabResolver {
    fun resolve(name: String): Record?
}

val noPrefabs = PrefabResolver { null }

class EvalResult(val definition: EffectiveDefinition?, val errors: List<EvalError>)

/** Evaluates documents against a [SchemaRegistry]. */
object Evaluator {
    @Suppress("UNUSED_PARAMETER")
    fun evaluate(
        registry: SchemaRegistry,
        file: XdclFile,
        sourceMap: SourceMap,
        defaults: DefaultsEnvironment,
        ruleResolver: DefaultsRuleResolver,
        prefabResolver: PrefabResolver,
    ): EvalResult = Evaluation(registry, file.documentName, defaults, ruleResolver, prefabResolver).definition(file, null)

    /** Evaluates only the [roots] properties of the document's body, with no defaults or prefabs. */
    @Suppress("UNUSED_PARAMETER")
    fun evaluateSelectingNested(
        registry: SchemaRegistry,
        file: XdclFile,
        sourceMap: SourceMap,
        roots: Set<String>,
    ): EvalResult = Evaluation(registry, file.documentName).definition(file, roots)
}

/** One evaluation in [documentName]; [ruleResolver] null means no defaults apply. */
internal class Evaluation(
    private val registry: SchemaRegistry,
    private val documentName: String,
    private val defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
    private val ruleResolver: DefaultsRuleResolver? = null,
    private val prefabs: PrefabResolver = noPrefabs,
) {
    val errors = ArrayList<EvalError>()

    fun error(loc: Int, message: String, endLoc: Int = loc) {
        errors += EvalError(loc, documentName, message, endLoc)
    }

    fun definition(file: XdclFile, only: Set<String>?): EvalResult {
        file.bodies.drop(1).forEach { error(it.loc, "a document defines one top-level body, but '${it.name.name}' is another") }
        val record = file.bodies.firstOrNull()?.let { block(BlockValue(it.name, it.properties, it.loc, it.loc), null, only) }
        return EvalResult(record?.let(::EffectiveDefinition), errors.toList())
    }

    /** [value] as [type], or null after reporting why it is not one. */
    fun value(value: Value, type: TypeExpr): Any? = when (type) {
        is UnionType -> type.branches.firstNotNullOfOrNull { attempt { value(value, it) } } ?: mismatch(value, type)
        // String, Int and Boolean are the scalars' Kotlin simple names too.
        is ScalarType -> (value as? LiteralValue)?.value?.takeIf { it::class.simpleName == type.name } ?: mismatch(value, type)
        // Every element is evaluated, so each wrong one is reported.
        is ListType -> if (value !is ListValue) mismatch(value, type) else value.items.map { value(it, type.element) }.takeIf { null !in it }
        is NamedType -> {
            val decl = registry.types.getValue(type.name)
            when {
                decl.symbols != null -> (value as? NameValue)?.name?.takeIf { it in decl.symbols }?.let { Symbol(decl.name, it) }
                    ?: mismatch(value, type)
                value is BlockValue -> block(value, decl, null)
                else -> mismatch(value, type)
            }
        }
    }

    /** Runs [evaluate], dropping what it reported when it fails, so a union can try its next branch. */
    private fun attempt(evaluate: () -> Any?): Any? {
        val mark = errors.size
        val result = evaluate()
        if (result != null && errors.size == mark) return result
        errors.subList(mark, errors.size).clear()
        return null
    }

    private fun mismatch(value: Value, type: TypeExpr): Nothing? {
        val found = when (value) {
            is LiteralValue -> if (value.value is String) "a string" else "${value.value}"
            is NameValue -> "'${value.name}'"
            is BlockValue -> "a block"
            is ListValue -> "a list"
            is MapValue -> "a map"
        }
        error(value.loc, "expected $type but found $found", value.endLoc)
        return null
    }

    /**
     * The record of a block: its head names a type or a prefab, else it takes [expected]. With [only],
     * just those properties are evaluated.
     */
    fun block(value: BlockValue, expected: TypeDecl?, only: Set<String>?): Record? {
        val head = value.head
        val headType = head?.let { registry.resolveType(it.name) }
        val prefab = if (head != null && headType == null) prefabs.resolve(head.name) else null
        val decl = when {
            head == null -> expected
            prefab != null -> registry.types[prefab.type]
            else -> headType
        } ?: return null.also {
            if (head == null) error(value.loc, "expected a type name before '{'") else error(head.loc, "unknown type '${head.name}'")
        }
        if (expected != null && decl.name != expected.name) {
            return null.also { error(value.loc, "expected ${expected.name} but found ${decl.name}", value.endLoc) }
        }
        val fields = LinkedHashMap<String, Any>()
        for (property in value.properties) {
            val name = property.name.name
            if (name in SchemaRegistry.RULE_PROPERTIES || only != null && name !in only) continue
            val type = decl.fields[name]
            if (type == null) {
                error(property.loc, "unknown property '$name' of type '${decl.name}'")
                continue
            }
            value(property.value, type)?.let { fields[name] = it }
        }
        if (only == null) {
            // An unset field takes the prefab's value, else the resolved default.
            for (name in decl.fields.keys - fields.keys) {
                (prefab?.fields?.get(name) ?: ruleResolver?.resolve(defaults, decl.name, name))?.let { fields[name] = it }
            }
        }
        return Record(decl.name, fields)
    }
}
