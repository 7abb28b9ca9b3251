package org.gradle.xdcl.provider

import xdcl.data.ParseResult
import xdcl.eval.EffectiveDefinition
import xdcl.eval.EvalError
import xdcl.text.SourceLocation
import xdcl.text.SourceMap

/**
 * The config-time outcome of evaluating one project's xdcl document.
 */
internal sealed interface XdclProjectOutcome {
    /** The project's document did not parse. */
    class ParseFailed(val invalid: ParseResult.Invalid) : XdclProjectOutcome

    /** The project's document declares project-local plugins at [location]. */
    class ProjectLocalPlugins(
        val location: SourceLocation,
        val message: String,
    ) : XdclProjectOutcome

    /** Config-time evaluation failed with located diagnostics. */
    class EvaluationFailed(
        val sourceMap: SourceMap,
        val errors: List<EvalError>,
    ) : XdclProjectOutcome

    /** Any other config-phase failure. */
    class Failed(val failure: Throwable) : XdclProjectOutcome

    /**
     * Evaluated. [definition] is the project's effective definition, or `null` when there is none.
     */
    class Evaluated(val definition: EffectiveDefinition?) : XdclProjectOutcome
}
