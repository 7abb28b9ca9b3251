// Stand-in for Gradle's GradleException.
package org.gradle.api

/** A build failure whose [message] is shown to the user. */
open class GradleException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
