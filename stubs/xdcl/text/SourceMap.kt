// Stand-in for the xdcl engine's source positions.
package xdcl.text

/** A 1-based [line] and [column] in a document. */
data class SourceLocation(val line: Int, val column: Int)

/** Resolves 0-based character offsets of one document's [text] to lines and columns. */
class SourceMap(text: String) {
    private val lineStarts: List<Int> = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

    fun resolve(loc: Int): SourceLocation {
        val line = lineStarts.indexOfLast { it <= loc }.coerceAtLeast(0)
        return SourceLocation(line + 1, loc - lineStarts[line] + 1)
    }
}

/** `documentName:line:column`, the prefix of every located diagnostic. */
fun locationPrefix(documentName: String, location: SourceLocation): String =
    "$documentName:${location.line}:${location.column}"
