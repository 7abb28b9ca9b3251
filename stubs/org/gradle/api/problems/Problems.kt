// Stand-in for Gradle's Problems, ProblemReporter, ProblemSpec and Problem.
package org.gradle.api.problems

import org.gradle.api.Action

/** The build's problems service: a [reporter] and what it has [reported]. */
class Problems {
    private val recorded = ArrayList<Problem>()

    val reporter = ProblemReporter(recorded)

    /** The problems reported so far, in order. */
    val reported: List<Problem>
        get() = recorded.toList()
}

/** Builds problems from specs and records them in its [Problems]. */
class ProblemReporter internal constructor(private val recorded: MutableList<Problem>) {
    /** Builds a problem without recording it. */
    fun create(id: ProblemId, spec: Action<ProblemSpec>): Problem = ProblemSpec().also(spec::execute).build(id)

    fun report(id: ProblemId, spec: Action<ProblemSpec>) {
        recorded.add(create(id, spec))
    }

    /** Records [problems] and returns [exception] for the caller to throw. */
    fun throwing(exception: RuntimeException, problems: List<Problem>): RuntimeException {
        recorded.addAll(problems)
        return exception
    }
}

/** What a reporter's spec action says about one problem. */
class ProblemSpec internal constructor() {
    private var label: String? = null
    private var path: String? = null
    private var line: Int? = null
    private var column: Int? = null
    private val solutions = ArrayList<String>()

    fun contextualLabel(label: String) {
        this.label = label
    }

    fun lineInFileLocation(path: String, line: Int, column: Int) {
        this.path = path
        this.line = line
        this.column = column
    }

    fun solution(text: String) {
        solutions.add(text)
    }

    internal fun build(id: ProblemId) = Problem(id, label, path, line, column, solutions.toList())
}

/** A reported problem; the location fields are null when the spec gave no location. */
data class Problem(
    val id: ProblemId,
    val label: String?,
    val path: String?,
    val line: Int?,
    val column: Int?,
    val solutions: List<String>,
)
