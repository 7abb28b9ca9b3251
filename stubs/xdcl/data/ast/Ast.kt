// Stand-in for the xdcl engine's document syntax tree. Every `loc` is a 0-based character offset.
package xdcl.data.ast

/** A name as written: an identifier, or identifiers joined by '.'. */
class Name(val name: String, val loc: Int)

/** The parsed document [documentName]: its top-level [bodies]. */
class XdclFile(val documentName: String, val bodies: List<Body>, val loc: Int)

/** A top-level `name { property* }`. */
class Body(val name: Name, val properties: List<PropertyAssignment>, val loc: Int) {
    /** The name when it has no dot, else null. */
    val simpleName: Name? get() = name.takeIf { '.' !in it.name }
}

/** `name = value`, or `name { property* }` held as a headless [BlockValue]. */
class PropertyAssignment(val name: Name, val value: Value, val loc: Int)

/** A value, from [loc] up to [endLoc] (exclusive). */
sealed class Value(val loc: Int, val endLoc: Int)

/** A string, an integer, `true` or `false`, as [value]. */
class LiteralValue(val value: Any, loc: Int, endLoc: Int) : Value(loc, endLoc)

/** A bare name: a symbol, or a reference the evaluator resolves. */
class NameValue(val name: String, loc: Int, endLoc: Int) : Value(loc, endLoc)

/** `head? { property* }`. */
class BlockValue(val head: Name?, val properties: List<PropertyAssignment>, loc: Int, endLoc: Int) : Value(loc, endLoc)

class ListValue(val items: List<Value>, loc: Int, endLoc: Int) : Value(loc, endLoc)

/** `[key: value, …]`. */
class MapValue(val entries: List<MapEntry>, loc: Int, endLoc: Int) : Value(loc, endLoc)

class MapEntry(val key: Name, val value: Value)
