package org.gradle.xdcl.provider

import javax.inject.Inject
import org.gradle.api.GradleException
import org.gradle.api.initialization.dsl.ScriptHandler
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.initialization.ClassLoaderScope
import org.gradle.api.problems.Problems
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.configuration.ScriptPlugin
import org.gradle.configuration.ScriptPluginFactory
import org.gradle.groovy.scripts.ScriptSource

/**
 * Applies xdcl scripts as a [ScriptPluginFactory].
 *
 * Settings scripts are applied through a [RoutedHost]. Project scripts are applied from the
 * project configuration stored, by project path, in the [XdclBuildState] frozen into [holder].
 */
class XdclScriptPluginFactory @Inject constructor(
    private val holder: XdclSchemaRegistryHolder,
    private val problems: Problems,
) : ScriptPluginFactory {

    override fun create(
        scriptSource: ScriptSource,
        scriptHandler: ScriptHandler,
        targetScope: ClassLoaderScope,
        baseScope: ClassLoaderScope,
        topLevelScript: Boolean,
    ): ScriptPlugin = object : ScriptPlugin {
        override fun getSource(): ScriptSource = scriptSource

        // A settings target and a project target lock the scope at different times. The settings
        // target stays unlocked while settings apply, because RoutedHost is given targetScope. The
        // project target is locked first.
        override fun apply(target: Any) {
            // A new XdclApply is built on every apply call.
            val apply = XdclApply(XdclProblems(problems))
            when (target) {
                is SettingsInternal -> {
                    // fileName can be null, so a default name keeps diagnostics anchored to a
                    // document.
                    val documentName = scriptSource.fileName ?: XdclApply.SETTINGS_FILE
                    apply.applySettings(
                        target,
                        documentName,
                        scriptSource.resource.text,
                        RoutedHost(holder, scriptHandler, targetScope),
                    )
                    // Lock the settings scope once the settings have been applied.
                    targetScope.lock()
                }

                is ProjectInternal -> {
                    // Lock the target scope before the project definition is applied.
                    targetScope.lock()
                    val documentName = scriptSource.fileName ?: XdclApply.BUILD_FILE
                    // holder.frozen() is null when settings evaluation froze nothing.
                    val state = XdclApply.requireState(holder.frozen(), documentName)
                    // The project's configuration is looked up in the frozen state by project
                    // path.
                    apply.applyProject(
                        target,
                        state,
                        state.projectConfiguration(target.path),
                        documentName,
                        scriptSource.resource.text,
                    )
                }

                else -> throw GradleException("${scriptSource.fileName}: xdcl scripts are not supported for ${target.javaClass.name} targets")
            }
        }
    }
}
