/*
 * Turns xdcl engine failures (parse, evaluation, schema registry, plugin placement) into Gradle
 * Problems API reports. Each failing method builds one text message and a list of problems, then
 * passes both to fail, which throws, so those methods return Nothing. The poisonWarning and
 * pluginCycleWarning methods instead call the reporter's report and return normally, so the build
 * goes on. Every problem id belongs to one xdcl group nested under Gradle's core scripts group. A
 * file location is attached only when a SourceLocation is available; otherwise the problem carries
 * just its label.
 */
package org.gradle.xdcl.provider

import org.gradle.api.GradleException
import org.gradle.api.problems.Problem
import org.gradle.api.problems.ProblemGroup
import org.gradle.api.problems.ProblemId
import org.gradle.api.problems.ProblemReporter
import org.gradle.api.problems.ProblemSpec
import org.gradle.api.problems.Problems
import org.gradle.api.problems.internal.GradleCoreProblemGroup
import xdcl.data.ParseResult
import xdcl.eval.EvalError
import xdcl.gradle.AssemblyResult
import xdcl.text.SourceLocation
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/**
 * Single translation point from xdcl engine error types into Gradle [Problem] instances for the
 * Problems API.
 */
internal class XdclProblems(problems: Problems) {
    /**
     * Obtained once from the injected Problems and shared by every method, both to create problem
     * instances and to report warnings.
     */
    private val reporter: ProblemReporter = problems.reporter

    /**
     * The text comes from formatParseErrors, which keeps the parser's error order. Each error also
     * becomes its own PARSE_ERROR problem, resolved through the source map carried by the invalid
     * result itself.
     */
    fun parseFailure(documentName: String, invalid: ParseResult.Invalid): Nothing {
        val full: String = formatParseErrors(documentName = documentName, invalid = invalid)
        val built: List<Problem> = invalid.errors.map { error ->
            problem(
                id = PARSE_ERROR,
                path = documentName,
                location = invalid.sourceMap.resolve(error.loc),
                message = error.message,
            )
        }
        // Never returns. An empty error list still throws, with an empty message and no problems.
        fail(full, built)
    }

    /**
     * Single-document overload: every error is resolved through the one sourceMap and labelled
     * with documentName, so the errors' own document names are not consulted.
     */
    fun evaluationFailure(
        documentName: String,
        errors: List<EvalError>,
        sourceMap: SourceMap,
    ): Nothing {
        // Unlike the problems list, this text is sorted by line, column and then message. For
        // example, errors at 7:2 and 3:9 are printed 3:9 first, while the problems keep the input
        // order.
        val full: String = formatConfigErrors(
            documentName = documentName,
            errors = errors,
            sourceMap = sourceMap,
        )
        val built: List<Problem> = errors.map { error ->
            problem(
                id = EVALUATION_ERROR,
                path = documentName,
                location = sourceMap.resolve(error.loc),
                message = error.message,
            )
        }
        fail(full, built)
    }

    /**
     * Cross-script evaluation failures: each [EvalError.documentName] selects the source map used
     * for location resolution. Documents missing from [sourceMaps] fall back to a label-only
     * problem with no location.
     */
    fun evaluationFailure(
        errors: List<EvalError>,
        sourceMaps: Map<String, SourceMap>,
    ): Nothing {
        // The multi-document text sorts errors without regard to document, so messages from
        // different scripts are interleaved by position.
        val full: String = formatConfigErrors(errors, sourceMaps)
        val built: List<Problem> = errors.map { error ->
            problem(
                id = EVALUATION_ERROR,
                path = error.documentName,
                location = sourceMaps[error.documentName]?.resolve(error.loc),
                message = error.message,
            )
        }
        fail(full, built)
    }

    /**
     * Non-throwing warning for conflicting defaults. Emitted through [ProblemReporter.report]
     * rather than [fail] so the build continues.
     */
    fun poisonWarning(documentName: String, location: SourceLocation?, message: String) {
        // Reported immediately rather than collected. The location is optional because a
        // conflicting default may have no source position.
        reporter.report(POISON_WARNING) { spec: ProblemSpec ->
            spec.contextualLabel(message)
            if (location != null) {
                spec.lineInFileLocation(documentName, location.line, location.column)
            }
            spec.solution(
                "Set the property explicitly, or have one contributing plugin depend on the other so its default wins.",
            )
        }
    }

    /** Non-throwing warning for a plugin dependency cycle. */
    fun pluginCycleWarning(documentName: String, location: SourceLocation?, message: String) {
        // Same shape as poisonWarning; only the id and the suggested solution differ.
        reporter.report(PLUGIN_CYCLE) { spec: ProblemSpec ->
            spec.contextualLabel(message)
            if (location != null) {
                spec.lineInFileLocation(documentName, location.line, location.column)
            }
            spec.solution(
                "Break the cycle — apply only one of the cyclically-dependent plugins, or set the affected property explicitly.",
            )
        }
    }

    /**
     * The exception text is the assembly result's own diagnostics rather than a formatted message.
     * Per-error locations use the schema source maps keyed by each error's document name.
     */
    fun registryFailure(failed: AssemblyResult.Failed): Nothing {
        val built: List<Problem> = failed.errors.map { error ->
            problem(
                id = SCHEMA_ERROR,
                path = error.documentName,
                location = failed.schemaSourceMaps[error.documentName]?.resolve(error.loc),
                message = error.message,
            )
        }
        // The exception text is not rebuilt from the errors, so it can differ from the problem
        // labels.
        fail(failed.diagnostics, built)
    }

    fun projectLocalPluginsFailure(documentName: String, location: SourceLocation, message: String): Nothing {
        // The prefix and the message are joined with a colon, matching the format used by the
        // format helpers below.
        val full = "${locationPrefix(documentName, location)}:$message"
        // The location is non-null here, so the single problem always carries a file position.
        fail(full, listOf(reporter.create(PROJECT_LOCAL_PLUGINS) { spec: ProblemSpec ->
            spec.contextualLabel(message)
            spec.lineInFileLocation(documentName, location.line, location.column)
            spec.solution("Declare plugins in settings.plugins; project scripts cannot mutate the build classpath.")
        }))
    }

    fun declarativePluginAppliedOutsidePluginsBlock(
        documentName: String,
        location: SourceLocation,
        message: String,
    ): Nothing {
        val full = "${locationPrefix(documentName, location)}:$message"
        // Mirrors projectLocalPluginsFailure, with a different id and solution text.
        fail(full, listOf(reporter.create(DECLARATIVE_PLUGIN_OUTSIDE_PLUGINS_BLOCK) { spec: ProblemSpec ->
            spec.contextualLabel(message)
            spec.lineInFileLocation(documentName, location.line, location.column)
            spec.solution("Declare the plugin in settings.plugins instead of applying it imperatively.")
        }))
    }

    /**
     * Shared builder for the per-error problems: the message becomes the contextual label, and
     * line and column are added only when the location resolved.
     */
    private fun problem(
        id: ProblemId,
        path: String,
        location: SourceLocation?,
        message: String,
    ): Problem =
        reporter.create(id) { spec: ProblemSpec ->
            spec.contextualLabel(message)
            if (location != null) {
                spec.lineInFileLocation(path, location.line, location.column)
            }
        }

    /**
     * The exception returned by the reporter's throwing, which wraps the GradleException and the
     * problems, is thrown here. This gives callers a Nothing result type.
     */
    private fun fail(message: String, problems: List<Problem>): Nothing =
        throw reporter.throwing(GradleException(message), problems)

    private companion object {
        // Registered under Gradle's core scripts group, so every id declared below appears as a
        // script issue.
        val GROUP: ProblemGroup =
            ProblemGroup.create("xdcl", "XDCL script issues", GradleCoreProblemGroup.scripts())

        val PARSE_ERROR: ProblemId = ProblemId.create(
            "xdcl-parse-error",
            "XDCL parse error",
            GROUP,
        )

        val EVALUATION_ERROR: ProblemId = ProblemId.create(
            "xdcl-evaluation-error",
            "XDCL evaluation error",
            GROUP,
        )

        val SCHEMA_ERROR: ProblemId = ProblemId.create(
            "xdcl-schema-error",
            "XDCL schema registry error",
            GROUP,
        )

        val PROJECT_LOCAL_PLUGINS: ProblemId = ProblemId.create(
            "xdcl-project-local-plugins",
            "Project-local plugins are not supported",
            GROUP,
        )

        val DECLARATIVE_PLUGIN_OUTSIDE_PLUGINS_BLOCK: ProblemId = ProblemId.create(
            "xdcl-declarative-plugin-outside-plugins-block",
            "Declarative settings plugin applied outside the plugins block",
            GROUP,
        )

        /** Non-throwing warning: conflicting defaults. */
        val POISON_WARNING: ProblemId = ProblemId.create(
            "xdcl-conflicting-defaults",
            "Conflicting XDCL defaults",
            GROUP,
        )

        /** Non-throwing warning: a plugin dependency cycle. */
        val PLUGIN_CYCLE: ProblemId = ProblemId.create(
            "xdcl-plugin-dependency-cycle",
            "XDCL plugin dependency cycle",
            GROUP,
        )
    }
}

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
    // Each error is paired with its document and its resolved position, which is null when that
    // document has no source map.
    val resolved = errors.map { err ->
        val doc = err.documentName
        val pos = sourceMaps[doc]?.resolve(err.loc)
        Triple(doc, pos, err.message)
    }.sortedWith(compareBy({ it.second?.line ?: 0 }, { it.second?.column ?: 0 }, { it.third }))
    // Without a position, the line is rendered as document:message with no line and column prefix.
    return resolved.joinToString("\n") { (doc, pos, message) ->
        if (pos != null) "${locationPrefix(doc, pos)}:$message" else "$doc:$message"
    }
}
