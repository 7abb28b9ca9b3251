package org.gradle.xdcl.provider

import xdcl.data.ParseResult
import xdcl.eval.EvalError
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/** Renders the parse errors of [invalid] for the document [documentName]. */
internal fun formatParseErrors(documentName: String, invalid: ParseResult.Invalid): String =
    invalid.errors.joinToString("\n") { err ->
        "${locationPrefix(documentName, invalid.sourceMap.resolve(err.loc))}:${err.message}"
    }

/** Renders the configuration-level [errors] for the document [documentName] via [sourceMap]. */
internal fun formatConfigErrors(
    documentName: String,
    errors: List<EvalError>,
    sourceMap: SourceMap,
): String =
    errors.map { sourceMap.resolve(it.loc) to it.message }
        .sortedWith(compareBy({ it.first.line }, { it.first.column }, { it.second }))
        .joinToString("\n") {
            "${locationPrefix(documentName, it.first)}:${it.second}"
        }

/**
 * Renders config-phase errors that may originate from more than one document, using each error's
 * own [EvalError.documentName]. [sourceMaps] maps a document name to its [SourceMap] for
 * line/column resolution; an error whose document has no map is rendered without a position.
 */
internal fun formatConfigErrors(
    errors: List<EvalError>,
    sourceMaps: Map<String, SourceMap>,
): String {
    // Sorts by line, then column, then message; the document name is not a key, so errors from
    // different documents interleave. Errors without a position sort as line 0, column 0 and come
    // first.
    val resolved = errors.map { err ->
        val doc = err.documentName
        // Null when the error's document has no source map.
        val pos = sourceMaps[doc]?.resolve(err.loc)
        Triple(doc, pos, err.message)
    }.sortedWith(compareBy({ it.second?.line ?: 0 }, { it.second?.column ?: 0 }, { it.third }))
    // Errors with no position render as "doc:message".
    return resolved.joinToString("\n") { (doc, pos, message) ->
        if (pos != null) "${locationPrefix(doc, pos)}:$message" else "$doc:$message"
    }
}
