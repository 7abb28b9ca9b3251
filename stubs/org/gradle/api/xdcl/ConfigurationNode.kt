// Stand-in for the xdcl engine's read view of one evaluated value.
package org.gradle.api.xdcl

import java.util.Optional

/** A read-only view of one evaluated value: a record, a list, a string, a symbol or a scalar. */
interface ConfigurationNode {
    /** The record field [name], or empty when the record leaves it unset. */
    fun findField(name: String): Optional<ConfigurationNode>

    /** The record field [name]; throws when it is unset. */
    fun field(name: String): ConfigurationNode

    /** Each element of the list, through [transform]. */
    fun <T> asList(transform: (ConfigurationNode) -> T): List<T>

    /** A string's text, or a symbol's name. */
    fun asString(): String

    fun asBool(): Boolean

    /** `String`, `Boolean`, `Int`, or the simple name of the symbol's or record's type. */
    fun resolvedBranch(): String
}
