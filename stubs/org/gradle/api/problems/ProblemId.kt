// Stand-in for Gradle's ProblemId and ProblemGroup.
package org.gradle.api.problems

/** Identifies a kind of problem within its [group]. */
class ProblemId private constructor(val name: String, val displayName: String, val group: ProblemGroup) {
    companion object {
        fun create(name: String, displayName: String, group: ProblemGroup) = ProblemId(name, displayName, group)
    }
}

/** A group of problem kinds, nested under its [parent] when it has one. */
class ProblemGroup private constructor(val name: String, val displayName: String, val parent: ProblemGroup?) {
    companion object {
        fun create(name: String, displayName: String, parent: ProblemGroup?) = ProblemGroup(name, displayName, parent)
    }
}
