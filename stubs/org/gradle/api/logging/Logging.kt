// Stand-in for Gradle's Logging.
package org.gradle.api.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Hands loggers on to SLF4J. */
object Logging {
    fun getLogger(type: Class<*>): Logger = LoggerFactory.getLogger(type)
}
