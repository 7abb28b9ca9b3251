// Stand-in for Gradle's ScriptHandler.
package org.gradle.api.initialization.dsl

/** A script's classpath handler; the host's one is `ScriptHandlerInternal`. */
interface ScriptHandler
