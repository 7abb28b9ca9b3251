// Stand-in for the xdcl engine's view of an evaluated value as a ConfigurationNode.
package xdcl.gradle.reaction

import java.util.Optional
import org.gradle.api.xdcl.ConfigurationNode
import xdcl.eval.Record
import xdcl.eval.Symbol

/** Reads [value], an evaluated value (see [Record]), through [ConfigurationNode]. */
class EffectiveValueNode(val value: Any) : ConfigurationNode {
    private val record: Record
        get() = value as? Record ?: error("not a record: $value")

    override fun findField(name: String): Optional<ConfigurationNode> =
        Optional.ofNullable(record.fields[name]?.let { EffectiveValueNode(it) })

    override fun field(name: String): ConfigurationNode =
        findField(name).orElseThrow { NoSuchElementException("'${record.type}' has no value for '$name'") }

    override fun <T> asList(transform: (ConfigurationNode) -> T): List<T> =
        (value as? List<*> ?: error("not a list: $value")).map { transform(EffectiveValueNode(it!!)) }

    override fun asString(): String = when (value) {
        is String -> value
        is Symbol -> value.name
        else -> error("not a string: $value")
    }

    override fun asBool(): Boolean = value as? Boolean ?: error("not a boolean: $value")

    override fun resolvedBranch(): String = when (value) {
        is String -> "String"
        is Boolean -> "Boolean"
        is Int -> "Int"
        is Symbol -> value.type.simpleName
        is Record -> value.type.simpleName
        else -> error("no branch for $value")
    }
}
