package org.gradle.xdcl.provider

import java.io.File
import org.gradle.api.initialization.dsl.ScriptHandler
import org.gradle.api.internal.GeneratedSubclasses
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.initialization.ClassLoaderScope
import org.gradle.api.internal.initialization.ScriptHandlerInternal
import org.gradle.api.internal.plugins.PluginManagerInternal
import org.gradle.plugin.management.internal.PluginRequestInternal

/**
 * The settings host wired per build through the [XdclSchemaRegistryHolder].
 * Binds the plugin chain to the target loader scope, hands the reaction-carrier
 * classes to the eval layer, and stores the frozen state back into the holder.
 */
internal class RoutedHost(
    private val holder: XdclSchemaRegistryHolder,
    private val scriptHandler: ScriptHandler,
    private val targetScope: ClassLoaderScope,
) : XdclApply.SettingsHost {

    /**
     * The environment depends only on the constructor's script handler and target scope. The cast
     * throws ClassCastException unless the handler is a ScriptHandlerInternal.
     */
    override fun chainEnvironment(settings: SettingsInternal, requests: List<PluginRequestInternal>) =
        XdclApply.ChainEnvironment(scriptHandler as ScriptHandlerInternal, targetScope)

    /**
     * Returns null when no plugin is applied to the settings, so callers never see an empty
     * carrier set.
     */
    override fun loadCarriers(settings: SettingsInternal, pluginJars: List<File>): XdclApply.CarrierSet? {
        // The carriers are the classes of the plugins applied to the settings,
        // unwrapped from their generated subclasses.
        val carriers = settings.services.get(PluginManagerInternal::class.java).pluginContainer
            .map { GeneratedSubclasses.unpackType(it) }
            .takeIf { it.isNotEmpty() }
            ?: return null
        // Carriers are resolved through the target scope's export loader.
        return XdclApply.CarrierSet(carriers, targetScope.exportClassLoader)
    }

    /**
     * A second store in the same build throws, since the holder freezes only once.
     */
    override fun storeState(settings: SettingsInternal, state: XdclBuildState) = holder.freeze(state)
}
