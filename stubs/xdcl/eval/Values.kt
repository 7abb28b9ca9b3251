// Stand-in for the xdcl engine's evaluated values: what a document evaluates to.
package xdcl.eval

/** A type's qualified name, as its dot-separated [parts]. */
data class QName(val parts: List<String>) {
    /** The last part: the name a document may use alone when one type has it. */
    val simpleName: String get() = parts.last()

    override fun toString(): String = parts.joinToString(".")

    companion object {
        fun of(name: String): QName = QName(name.split('.'))
    }
}

/** An enum value: [name], one of the symbols of the enum [type]. */
data class Symbol(val type: QName, val name: String)

/**
 * A record of [type]. Its field values are String, Boolean, Int, [Symbol], a list of values, or a
 * nested [Record].
 */
data class Record(val type: QName, val fields: Map<String, Any>)

/** What a document defines: the record of its one top-level body. */
class EffectiveDefinition(val record: Record)
