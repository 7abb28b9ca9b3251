// Stand-in for Gradle's ScriptPlugin and ScriptPluginFactory.
package org.gradle.configuration

import org.gradle.api.initialization.dsl.ScriptHandler
import org.gradle.api.internal.initialization.ClassLoaderScope
import org.gradle.groovy.scripts.ScriptSource

/** Makes the [ScriptPlugin] that applies a script. */
interface ScriptPluginFactory {
    fun create(
        scriptSource: ScriptSource,
        scriptHandler: ScriptHandler,
        targetScope: ClassLoaderScope,
        baseScope: ClassLoaderScope,
        topLevelScript: Boolean,
    ): ScriptPlugin
}

/** A script ready to be applied to its target (settings or a project). */
interface ScriptPlugin {
    fun getSource(): ScriptSource

    fun apply(target: Any)
}
