// Stand-in for Gradle's GradleCoreProblemGroup.
package org.gradle.api.problems.internal

import org.gradle.api.problems.ProblemGroup

/** The host's own problem groups. */
object GradleCoreProblemGroup {
    private val scripts = ProblemGroup.create("scripts", "Script problems", null)

    fun scripts(): ProblemGroup = scripts
}
