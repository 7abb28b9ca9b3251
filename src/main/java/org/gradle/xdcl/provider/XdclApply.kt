package org.gradle.xdcl.provider

import java.io.File
import java.util.Properties
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.jar.JarFile
import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.DependencyResolveDetails
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.artifacts.repositories.RepositoryContentDescriptor
import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.initialization.Settings
import org.gradle.api.internal.GeneratedSubclasses
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.initialization.ClassLoaderScope
import org.gradle.api.internal.initialization.ScriptHandlerInternal
import org.gradle.api.internal.plugins.PluginManagerInternal
import org.gradle.api.logging.Logging
import org.gradle.api.xdcl.BindReaction
import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.internal.UniverseCompositionHolder
import org.gradle.internal.installation.CurrentGradleInstallation
import org.gradle.plugin.management.internal.DefaultPluginRequest
import org.gradle.plugin.management.internal.PluginHandler
import org.gradle.plugin.management.internal.PluginRequestInternal
import org.gradle.plugin.management.internal.PluginRequests
import org.gradle.plugin.use.internal.DefaultPluginId
import org.gradle.plugin.use.internal.PluginRequestApplicator
import org.gradle.util.GradleVersion
import xdcl.classpath.SchemaArtifacts
import xdcl.classpath.SchemaRoot
import xdcl.data.ParseResult
import xdcl.data.Parser
import xdcl.data.ast.MapValue
import xdcl.data.ast.PropertyAssignment
import xdcl.defaults.DefaultsComposer
import xdcl.defaults.prefabResolver
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DefaultsRuleResolver
import xdcl.eval.EffectiveDefinition
import xdcl.eval.EvalError
import xdcl.eval.Evaluator
import xdcl.eval.PrefabResolver
import xdcl.eval.RegistryWarning
import xdcl.eval.SchemaRegistry
import xdcl.gradle.AppliedBuildRef
import xdcl.gradle.AssemblyResult
import xdcl.gradle.SettingsRegistryAssembler
import xdcl.gradle.UniverseComposer
import xdcl.gradle.defaults.PluginContributions
import xdcl.gradle.reaction.EffectiveValueNode
import xdcl.gradle.reaction.ReactionDispatcher
import xdcl.gradle.reaction.ReactionRegistry
import xdcl.gradle.reaction.ReflectiveFacadeBinder
import xdcl.text.SourceLocation
import xdcl.text.SourceMap

/**
 * The XDCL apply core: parse → compose → assemble → carrier/defaults → stale-prefab guard →
 * defaults join → evaluate → reactions → bind/dispatch, the Pass-1 `pluginManagement`/`plugins`
 * chain, per-plugin defaults, the per-project configuration store, and the declarative-plugin guard.
 *
 * User-input failures are reported through the injected [XdclProblems] reporter, which throws
 * (or, for project documents during a lenient sync, is tolerated by [reportOrThrow]).
 */
internal class XdclApply(private val problems: XdclProblems) {

    /**
     * The Gradle-coupled surface this core needs from its caller: the per-plugin script-handler
     * bundle, the reaction carriers, and the place to keep the composed [XdclBuildState].
     */
    interface SettingsHost {
        /**
         * Gradle's per-plugin `ScriptHandler` bundle for `settings`, or `null` when there is no chain
         * to run.
         */
        fun chainEnvironment(settings: SettingsInternal, requests: List<PluginRequestInternal>): ChainEnvironment?

        /**
         * Loads the reaction [CarrierSet] from [pluginJars], or `null` when no carriers can be loaded.
         * The loader becomes the facade binder's loader; the carriers feed a [ReactionRegistry].
         */
        fun loadCarriers(settings: SettingsInternal, pluginJars: List<File>): CarrierSet?

        /** Stores the freshly composed [XdclBuildState] for the build. */
        fun storeState(settings: SettingsInternal, state: XdclBuildState)
    }

    /** The reaction carriers and the loader that loaded them. */
    class CarrierSet(val carriers: List<Class<*>>, val loader: ClassLoader)

    /** Gradle's per-plugin script-compilation bundle. */
    class ChainEnvironment(val scriptHandler: ScriptHandlerInternal, val targetScope: ClassLoaderScope)

    /**
     * Applies the Pass-1 `plugins` requests to the settings `PluginManager` and returns the settings
     * script's instrumented jars together with the schema roots and applied build refs of the resolved
     * `classpath` configuration. A null [environment] returns an empty classpath.
     */
    private fun applyPluginChain(
        settings: SettingsInternal,
        requests: List<PluginRequestInternal>,
        environment: ChainEnvironment?,
    ): PluginClasspath {
        if (environment == null) return PluginClasspath(emptyList(), emptyList(), emptyList())
        val services = settings.services
        // Register the schema artifact transforms on this script handler's dependencies.
        SchemaArtifacts.registerTransform(environment.scriptHandler.dependencies)
        // Built-in xdcl ecosystem libraries resolve to the distribution's own version, from the
        // distribution's `repo/` directory when present.
        configureBuiltinEcosystemResolution(settings, environment)
        val pluginHandler = services.get(PluginHandler::class.java)
        val applicator = services.get(PluginRequestApplicator::class.java)
        val pluginManager = services.get(PluginManagerInternal::class.java)
        val allRequests = pluginHandler.getAllPluginRequests(PluginRequests.of(requests), settings)
        /**
         * The version pin and the distribution repository are registered above so that they take
         * effect for the resolution this call triggers.
         */
        applicator.applyPlugins(allRequests, environment.scriptHandler, pluginManager, environment.targetScope)
        val classpathConfiguration = environment.scriptHandler.configurations.getByName("classpath")
        /**
         * This is read after `applyPlugins`, so it reflects the classpath that resolved the
         * requested plugins.
         */
        val jars = environment.scriptHandler.instrumentedScriptClassPath.asFiles
        // The same resolved classpath yields the schema roots and the applied build refs.
        val schemaRoots = SchemaArtifacts.schemaRoots(classpathConfiguration)
        val appliedBuilds = UniverseComposer.appliedBuildRefs(classpathConfiguration)
        return PluginClasspath(jars, schemaRoots, appliedBuilds)
    }

    /**
     * Applies every plugin that a loaded plugin contribution declares in its `dependsOn` to the
     * settings `PluginManager`, transitively: the carriers are re-read after each pass that applied
     * something, until a pass applies nothing new. The implementation class of each implied plugin is
     * taken from its `META-INF/gradle-plugins/<id>.properties` descriptor on [pluginJars].
     */
    private fun applyImpliedPlugins(settings: SettingsInternal, pluginJars: List<File>, host: SettingsHost) {
        if (pluginJars.isEmpty()) return
        val pluginManager = settings.services.get(PluginManagerInternal::class.java)
        // Plugins already attempted, so the loop terminates on diamonds and cycles.
        val attempted = HashSet<String>()
        // Each pass that loops again has added at least one id to `attempted`, so the loop ends
        // once no unattempted id is left. An id already applied is skipped without being recorded.
        while (true) {
            // Carriers are reloaded on every pass so that plugins applied in the previous pass can
            // contribute their own `dependsOn`. If no carriers load, there is nothing to imply.
            val carrierSet = host.loadCarriers(settings, pluginJars) ?: return
            val contributions = PluginContributions.extract(carrierSet.carriers)
            var appliedAny = false
            for (contribution in contributions) {
                for (impliedId in contribution.dependsOn) {
                    if (impliedId in attempted) continue
                    if (pluginManager.hasPlugin(impliedId)) continue // already applied
                    attempted.add(impliedId)
                    val implementationClass = findPluginImplementationClass(pluginJars, impliedId)
                        ?: throw GradleException(
                            "plugin '${contribution.pluginId}' declares a dependency on plugin " +
                                "'$impliedId', but no 'META-INF/gradle-plugins/$impliedId.properties' " +
                                "descriptor was found on the settings classpath; this points at a " +
                                "version skew between '${contribution.pluginId}' and its declared " +
                                "dependency '$impliedId' \u2014 codegen validates the declaration against " +
                                "the classpath at '${contribution.pluginId}''s own build, so this " +
                                "should not happen unless the two were built against drifted versions " +
                                "of one another",
                        )
                    // Loaded through the carriers' loader so the plugin and carrier classes share one
                    // identity; a nested class name is not loadable here.
                    val implied: Class<*> = try {
                        // The class is looked up without running its static initializers; they run
                        // later, when the plugin manager instantiates it.
                        Class.forName(implementationClass, false, carrierSet.loader)
                    } catch (failure: ClassNotFoundException) {
                        throw GradleException(
                            "plugin '$impliedId' (implied by '${contribution.pluginId}') declares " +
                                "implementation class '$implementationClass', which is not loadable from " +
                                "the settings classpath; a ClassRef maps directly to a class by its " +
                                "fully-qualified name and is never searched for, so it must name a " +
                                "loadable top-level class \u2014 a nested class is not loadable here",
                            failure,
                        )
                    }
                    pluginManager.apply(implied)
                    // The implied plugin may declare further implications; scan again.
                    appliedAny = true
                }
            }
            if (!appliedAny) return
        }
    }

    /**
     * Returns the `implementation-class` of the first readable `META-INF/gradle-plugins/<pluginId>.properties`
     * descriptor in [jars], or `null` when none declares one. Unreadable jars are skipped.
     */
    private fun findPluginImplementationClass(jars: List<File>, pluginId: String): String? {
        val entryName = "META-INF/gradle-plugins/$pluginId.properties"
        for (jar in jars) {
            if (!jar.isFile) continue
            // Any failure opening or reading a jar yields `null`, so a corrupt jar is skipped like
            // a jar without the entry. A descriptor with no `implementation-class` also lets the
            // search continue.
            val implementationClass = runCatching {
                JarFile(jar).use { jarFile ->
                    jarFile.getEntry(entryName)?.let { entry ->
                        jarFile.getInputStream(entry).use { input ->
                            Properties().apply { load(input) }.getProperty("implementation-class")
                        }
                    }
                }
            }.getOrNull()
            // Jars are searched in classpath order, and the first descriptor declaring a class
            // wins.
            if (implementationClass != null) return implementationClass
        }
        return null
    }

    /**
     * Pins built-in xdcl ecosystem libraries on the settings `classpath` configuration to the running
     * Gradle version and, when the distribution ships a `repo/` directory, adds it as a Maven repository
     * restricted to the built-in ecosystem modules and the xdcl API group.
     */
    private fun configureBuiltinEcosystemResolution(settings: SettingsInternal, environment: ChainEnvironment) {
        val builtinVersion = GradleVersion.current().version
        val classpathConfiguration = environment.scriptHandler.configurations.getByName("classpath")
        classpathConfiguration.resolutionStrategy.eachDependency(Action<DependencyResolveDetails> {
            val requested = it.requested
            val requestedName = requested.name
            // This matches every dependency requested on `classpath`, including transitive ones.
            // For example, `org.gradle:gradle-xdcl-foo` at any requested version resolves at
            // `GradleVersion.current().version`. Other `org.gradle` modules are untouched.
            if (requested.group == BUILTIN_ECOSYSTEM_GROUP && requestedName.startsWith(BUILTIN_ECOSYSTEM_MODULE_PREFIX)) {
                it.useVersion(builtinVersion)
                it.because(BUILTIN_ECOSYSTEM_PIN_REASON)
            }
        })
        // When the installation service is absent, or has no Gradle home, no distribution
        // repository is added and only the pin applies.
        val gradleHome = (settings.services.find(CurrentGradleInstallation::class.java) as? CurrentGradleInstallation)?.installation?.gradleHome
        val repositoryDirectory = gradleHome?.let { File(it, DISTRIBUTION_REPOSITORY_DIR) }
        if (repositoryDirectory != null && repositoryDirectory.isDirectory) {
            environment.scriptHandler.repositories.maven(Action<MavenArtifactRepository> { repository ->
                repository.name = "gradleDistribution"
                repository.url = repositoryDirectory.toURI()
                // `includeModuleByRegex` takes regular expressions, so the group is escaped so
                // that its dots match only dots. The content filter keeps every other module from
                // being looked up in this directory.
                repository.content(Action<RepositoryContentDescriptor> { content ->
                    content.includeModuleByRegex(Regex.escape(BUILTIN_ECOSYSTEM_GROUP), "$BUILTIN_ECOSYSTEM_MODULE_PREFIX.*")
                    content.includeGroup(XDCL_API_GROUP)
                })
            })
        }
    }

    fun applySettings(settings: SettingsInternal, documentName: String, source: String, host: SettingsHost) {
        // `parseFailure` throws, so only a valid parse continues.
        when (val parsed = Parser.parse(documentName, source)) {
            is ParseResult.Invalid -> problems.parseFailure(documentName, parsed)
            is ParseResult.Valid -> {
                // Pass 1 runs on the bootstrap registry composed without any classpath roots.
                val bootstrapRegistry = registryOrFail(
                    SettingsRegistryAssembler.assemble(UniverseComposer.compose()),
                )
                // Pass 1: evaluate only the settings-chain roots (`pluginManagement`, `plugins`).
                val pass1 = Evaluator.evaluateSelectingNested(
                    bootstrapRegistry,
                    parsed.file,
                    parsed.sourceMap,
                    PASS1_ROOTS,
                )
                // `evaluationFailure` throws, so Pass-1 errors stop the settings apply before any
                // repository or plugin is configured.
                if (pass1.errors.isNotEmpty()) {
                    problems.evaluationFailure(documentName, pass1.errors, parsed.sourceMap)
                }
                // The definition may still be `null` here, in which case nothing is configured and
                // no plugins are requested.
                val pass1Root = pass1.definition?.let { EffectiveValueNode(it.record) }
                // `pluginManagement` is configured before the chain runs, so its repositories and
                // included builds are in place to resolve the chain plugins.
                pass1Root?.findField("pluginManagement")?.ifPresent { pm ->
                    pm.findField("repositories").ifPresent { configureRepositories(settings, it) }
                    pm.findField("includedBuilds").ifPresent { includePluginBuilds(settings, it) }
                }
                // A missing `plugins` field yields no requests.
                val requests: List<PluginRequestInternal> =
                    pass1Root?.findField("plugins")
                        ?.map { listNode -> listNode.asList { entry -> toPluginRequest(entry) } }
                        ?.orElse(emptyList())
                        ?: emptyList()
                // `chainEnvironment` is called before the chain runs. A `null` result yields empty
                // jars, so no implied plugins are applied, no carriers are loaded, and the
                // bootstrap registry is reused.
                val pluginClasspath = applyPluginChain(settings, requests, host.chainEnvironment(settings, requests))
                // Implied plugins are applied before the guard is installed. `whenObjectAdded`
                // fires only for plugins added afterwards, so plugins applied by the chain or
                // implied here are not reported.
                applyImpliedPlugins(settings, pluginClasspath.jars, host)
                // Catches a declarative settings plugin applied imperatively after the chain.
                installDeclarativePluginGuard(settings, documentName, parsed)
                val composition = UniverseComposer.compose(
                    pluginClasspath.schemaRoots,
                    pluginClasspath.appliedBuilds,
                )

                // The registry assembly runs asynchronously while the carriers are loaded here. Without
                // classpath roots the bootstrap registry is reused.
                val registryTask = CompletableFuture.supplyAsync {
                    // With no classpath roots, the composition adds nothing to Pass 1's inputs, so
                    // no second assembly is done.
                    if (composition.classpathRoots.isEmpty()) AssemblyResult.Assembled(bootstrapRegistry)
                    else SettingsRegistryAssembler.assemble(composition)
                }
                // A carrier/defaults failure is held until the registry has been joined.
                val carrierProducts = runCatching {
                    // This runs while `registryTask` may still be assembling on the common
                    // fork-join pool.
                    val carrierSet = host.loadCarriers(settings, pluginClasspath.jars)
                    val contributions = carrierSet?.let { PluginContributions.extract(it.carriers) } ?: emptyList()
                    carrierSet to contributions
                }
                // This rethrows the assembler's own exception rather than the
                // `CompletionException` wrapper.
                val registry = registryOrFail(registryTask.joinUnwrapped())
                // The carrier failure is rethrown only after the registry has been joined. If both
                // fail, the registry failure is reported, and the background task has always
                // finished before anything is thrown.
                val (carrierSet, pluginContributions) = carrierProducts.getOrThrow()
                (settings.services.find(UniverseCompositionHolder::class.java) as? UniverseCompositionHolder)
                    ?.freeze(composition.withPluginDefaults(pluginContributions))
                // The settings layer of the defaults, authored solely by the settings document.
                val settingsContributions =
                    DefaultsComposer.contributionsFor(documentName, parsed.file, registry, GradleStrata.SETTINGS, GradleStrata.soleAuthor(GradleStrata.SETTINGS))
                // The declared `dependsOn` graph over the applied plugins.
                val pluginDependencyGraph = pluginContributions.associate { it.pluginId to it.dependsOn.toSet() }
                // A dependency cycle is not an error, but its defaults override order is undefined: warn.
                GradleStrata.pluginCycle(pluginDependencyGraph)
                    ?.let { surfacePluginCycleWarning(documentName, parsed, it) }
                // Every plugin that produced a contribution takes part in the authority, including
                // plugins with no defaults or prefabs. If two contributions share an id, the later
                // one's `dependsOn` is kept.
                val pluginAuthority = GradleStrata.pluginAuthority(pluginDependencyGraph)
                val pluginSourceMaps = HashMap<String, SourceMap>()
                // Each plugin's defaults and prefabs are parsed as one synthetic document.
                val allPluginContributions = pluginContributions.flatMap { p ->
                    if (p.defaults.isBlank() && p.prefabs.isBlank()) return@flatMap emptyList()
                    // The name is unique per plugin. It keys `pluginSourceMaps` and must match the
                    // document name carried by errors from that plugin's contributions.
                    val docName = "${p.pluginId} (plugin defaults)"
                    // A plugin with only defaults, or only prefabs, contributes just that body.
                    val bodies = buildString {
                        if (p.defaults.isNotBlank()) append(p.defaults).append('\n')
                        if (p.prefabs.isNotBlank()) append(p.prefabs).append('\n')
                    }
                    // Both bodies are wrapped in one root block. For example, defaults "a = 1" and
                    // prefabs "b = 2" become "xdcl.gradle.bootstrap.plugin {\na = 1\nb = 2\n}\n".
                    // Because each body ends in a newline, the closing brace sits on its own line.
                    // Locations in this document are one line below the plugin's own text.
                    val parsedConfig = when (val pluginPr = Parser.parse(docName, "xdcl.gradle.bootstrap.plugin {\n$bodies}\n")) {
                        is ParseResult.Valid -> pluginPr
                        is ParseResult.Invalid -> problems.parseFailure(docName, pluginPr)
                    }
                    pluginSourceMaps[docName] = parsedConfig.sourceMap
                    // This runs before the contributions are built, so a carrier with a non-map
                    // prefab shape fails with the rebuild diagnostic rather than a generic
                    // defaults error.
                    checkStalePrefabCarrier(p.pluginId, docName, parsedConfig, registry)
                    DefaultsComposer.contributionsFor(
                        docName, parsedConfig.file, registry,
                        GradleStrata.PLUGIN,
                        GradleStrata.pluginAuthor(p.pluginId),
                    )
                }
                // The same list is kept in the build state so that project documents can be
                // resolved against it later.
                val buildContributions = settingsContributions + allPluginContributions
                val banded = DefaultsComposer.resolve(buildContributions, GradleStrata.LADDER, pluginAuthority, registry)
                val env = banded.environment
                if (env.errors.isNotEmpty()) {
                    // Defaults errors can come from the settings document or any plugin document,
                    // so every source map is passed.
                    val allSourceMaps = pluginSourceMaps + (documentName to parsed.sourceMap)
                    problems.evaluationFailure(env.errors, allSourceMaps)
                }
                // This is reached only when the defaults had no errors, because
                // `evaluationFailure` throws.
                surfacePoisonWarnings(documentName, parsed, env.warnings)
                val result = Evaluator.evaluate(
                    registry, parsed.file, parsed.sourceMap, env, banded.ruleResolver,
                    banded.prefabResolver(GradleStrata.SETTINGS.label),
                )
                if (result.errors.isNotEmpty()) {
                    problems.evaluationFailure(documentName, result.errors, parsed.sourceMap)
                }

                // Only carriers annotated with `@BindReaction` are scanned; without any, the build keeps
                // no reaction registry and no reaction loader.
                val reactions = carrierSet?.let { loaded ->
                    val reactionCarriers = loaded.carriers
                        .filter { it.getAnnotationsByType(BindReaction::class.java).isNotEmpty() }
                    // When no carrier has `@BindReaction`, both the registry and the loader are
                    // `null`, and `dispatch` then does nothing.
                    if (reactionCarriers.isEmpty()) null
                    else ReactionRegistry.scan(*reactionCarriers.toTypedArray()) to loaded.loader
                }
                // The settings evaluation used the SETTINGS prefab resolver. Projects that add no
                // defaults of their own get the PROJECT one stored here.
                val state = XdclBuildState(
                    registry,
                    reactions?.first,
                    reactions?.second,
                    env,
                    buildContributions,
                    pluginAuthority,
                    banded.prefabResolver(GradleStrata.PROJECT.label),
                )
                // The state is stored even when the evaluator returned no definition, so project
                // documents can still be evaluated.
                host.storeState(settings, state)

                // The evaluator tolerates errors and may return no definition; nothing is bound then.
                result.definition?.let {
                    // Binding runs before dispatch, so reactions see the repositories, root name
                    // and includes already set.
                    bind(settings, it)
                    dispatch(state, settings, it)
                }
                // The hook runs after the settings are evaluated, so the descriptor tree contains
                // every include, including those added by `bind`.
                settings.gradle.projectsLoaded {
                    state.storeProjectConfigurations(preEvaluateProjects(settings, state))
                }
            }
        }
    }

    /**
     * Evaluates one project document; any failure is recorded as a [XdclProjectOutcome.Failed] outcome
     * instead of being thrown.
     */
    private fun evaluateProject(state: XdclBuildState, documentName: String, source: String): XdclProjectConfiguration = try {
        // Catching every `Throwable` keeps one project's failure from aborting the parallel
        // pre-evaluation of the others.
        evaluateProjectOutcome(state, documentName, source)
    } catch (failure: Throwable) {
        // A caught failure is kept, not swallowed: `applyProject` rethrows it.
        XdclProjectConfiguration(documentName, XdclProjectOutcome.Failed(failure))
    }

    private fun evaluateProjectOutcome(state: XdclBuildState, documentName: String, source: String): XdclProjectConfiguration {
        return when (val parsed = Parser.parse(documentName, source)) {
            is ParseResult.Invalid -> XdclProjectConfiguration(documentName, XdclProjectOutcome.ParseFailed(parsed))
            is ParseResult.Valid -> {
                // A project document may not declare its own `plugins`; they belong in the settings.
                parsed.file.bodies.find { it.simpleName?.name == "plugins" }?.let {
                    // A top-level `plugins` body rejects the whole document before any defaults
                    // are composed.
                    return XdclProjectConfiguration(
                        documentName,
                        XdclProjectOutcome.ProjectLocalPlugins(
                            parsed.sourceMap.resolve(it.loc),
                            "project-local plugins are not supported in v1; declare plugins in settings.plugins",
                        ),
                    )
                }
                // Without project-level defaults the settings-time resolution is reused; otherwise the
                // project layer is joined onto the build contributions.
                val projectContribs = DefaultsComposer.contributionsFor(
                    documentName, parsed.file, state.registry, GradleStrata.PROJECT,
                    GradleStrata.soleAuthor(GradleStrata.PROJECT),
                )
                val defaults: DefaultsEnvironment
                val projectRuleResolver: DefaultsRuleResolver
                val projectPrefabResolver: PrefabResolver
                // When the project adds no defaults, the settings-time environment is reused
                // as-is, with no re-resolution.
                if (projectContribs.isEmpty()) {
                    defaults = state.defaults
                    projectRuleResolver = DefaultsComposer.ruleResolver
                    projectPrefabResolver = state.prefabResolver
                } else {
                    // Otherwise the whole ladder is resolved again for this project, with the
                    // build contributions plus its own, under the settings-time authority.
                    val banded = DefaultsComposer.resolve(state.buildContributions + projectContribs, GradleStrata.LADDER, state.authority, state.registry)
                    defaults = banded.environment
                    projectRuleResolver = banded.ruleResolver
                    projectPrefabResolver = banded.prefabResolver(GradleStrata.PROJECT.label)
                    // Defaults errors are returned before evaluation, so the evaluator never sees
                    // a failed environment.
                    if (defaults.errors.isNotEmpty()) return XdclProjectConfiguration(
                        documentName,
                        XdclProjectOutcome.EvaluationFailed(parsed.sourceMap, defaults.errors),
                    )
                }
                val result = Evaluator.evaluate(state.registry, parsed.file, parsed.sourceMap, defaults, projectRuleResolver, projectPrefabResolver)
                if (result.errors.isNotEmpty()) {
                    return XdclProjectConfiguration(documentName, XdclProjectOutcome.EvaluationFailed(parsed.sourceMap, result.errors))
                }
                // The definition may be `null`. `applyProject` then dispatches nothing.
                XdclProjectConfiguration(documentName, XdclProjectOutcome.Evaluated(result.definition))
            }
        }
    }

    /**
     * Applies a project's configuration: the pre-evaluated [configuration] when present, otherwise the
     * document is evaluated now. Failures are reported (and tolerated during a lenient sync); an
     * evaluated definition dispatches its reactions on [project].
     */
    fun applyProject(project: Project, state: XdclBuildState, configuration: XdclProjectConfiguration?, documentName: String, source: String) {
        // Without a pre-evaluated configuration, for example when the document could not be read
        // during pre-evaluation, the project is evaluated on the calling thread.
        val config = configuration ?: evaluateProject(state, documentName, source)
        val lenient = isLenientSync(project)
        // Only the user-input outcomes go through `reportOrThrow`. A `Failed` outcome is rethrown
        // even during a lenient sync.
        when (val outcome = config.outcome) {
            is XdclProjectOutcome.ParseFailed -> reportOrThrow(lenient) {
                problems.parseFailure(config.documentName, outcome.invalid)
            }
            is XdclProjectOutcome.ProjectLocalPlugins -> {
                reportOrThrow(lenient) { problems.projectLocalPluginsFailure(config.documentName, outcome.location, outcome.message) }
            }
            is XdclProjectOutcome.EvaluationFailed -> reportOrThrow(lenient) {
                problems.evaluationFailure(config.documentName, outcome.errors, outcome.sourceMap)
            }
            is XdclProjectOutcome.Failed -> throw outcome.failure
            is XdclProjectOutcome.Evaluated ->
                outcome.definition?.let { dispatch(state, project, it) }
        }
    }

    /** Runs a reporting [block]; its [GradleException] is swallowed only when [lenient]. */
    private fun reportOrThrow(lenient: Boolean, block: () -> Nothing) {
        // `block` never returns normally. Only a `GradleException` can be swallowed; any other
        // throwable propagates.
        try {
            block()
        } catch (failure: GradleException) {
            if (!lenient) throw failure
        }
    }

    private fun registryOrFail(assembled: AssemblyResult): SchemaRegistry = when (assembled) {
        is AssemblyResult.Assembled -> assembled.registry
        is AssemblyResult.Failed -> problems.registryFailure(assembled)
    }

    /** Joins the future, rethrowing the cause of a [CompletionException] rather than the wrapper. */
    private fun <T> CompletableFuture<T>.joinUnwrapped(): T = try {
        join()
    } catch (e: CompletionException) {
        // A `CompletionException` without a cause is rethrown itself.
        throw e.cause ?: e
    }

    /**
     * Guards against a plugin shipping a stale prefab carrier: when the plugin document's prefab rule
     * property is present but its value is not a [MapValue], the build fails with a diagnostic asking
     * for the plugin to be rebuilt.
     */
    private fun checkStalePrefabCarrier(pluginId: String, documentName: String, parsed: ParseResult.Valid, registry: SchemaRegistry) {
        // Only the first top-level body is checked. A document without a body, or without the
        // prefab rule property, passes.
        val propertyNode: PropertyAssignment = parsed.file.bodies.firstOrNull()?.let { registry.prefabRuleProperty(it) } ?: return
        // A map is the current carrier shape, so there is nothing to report.
        if (propertyNode.value is MapValue) return
        problems.evaluationFailure(
            documentName,
            listOf(
                EvalError(
                    propertyNode.value.loc, documentName,
                    "plugin '$pluginId' ships its prefabs in an unexpected shape for '${propertyNode.name.name}'; " +
                        "rebuild the plugin against the current xdcl-gradle-plugin to regenerate its carrier as " +
                        "'${propertyNode.name.name} [ name: Head { \u2026 }, \u2026 ]'",
                    propertyNode.value.endLoc,
                ),
            ),
            parsed.sourceMap,
        )
    }

    /**
     * Logs each registry warning and records it with [XdclProblems]. A warning from this document is
     * anchored at its own location; others at the settings `plugins` leaf.
     */
    private fun surfacePoisonWarnings(
        documentName: String,
        parsed: ParseResult.Valid,
        warnings: List<RegistryWarning>,
    ) {
        if (warnings.isEmpty()) return
        // The fallback is computed once, before the loop. It is used for warnings whose document
        // is a plugin's synthetic document, since those locations are not in the settings source
        // map.
        val fallback = settingsPluginsLocation(parsed)
        warnings.forEach { warning ->
            val location = if (warning.documentName == documentName) {
                parsed.sourceMap.resolve(warning.loc)
            } else {
                fallback
            }
            // Each warning is both logged and recorded, so it shows even where the problems report
            // is not read.
            logger.warn("xdcl: {}", warning.message)
            problems.poisonWarning(documentName, location, warning.message)
        }
    }

    /**
     * Warns about a plugin dependency cycle: it is not an error, but the cyclically dependent plugins
     * have an undefined defaults override order. Logged and recorded at the settings `plugins` leaf.
     */
    private fun surfacePluginCycleWarning(
        documentName: String,
        parsed: ParseResult.Valid,
        cycle: List<String>,
    ) {
        val message =
            "plugin dependency cycle: ${cycle.joinToString(" \u2192 ")}; these applied plugins cyclically " +
                "depend, so their defaults override order is undefined (they are treated as peers)"
        logger.warn("xdcl: {}", message)
        problems.pluginCycleWarning(documentName, settingsPluginsLocation(parsed), message)
    }

    /** Anchors a settings-document diagnostic at the user's `plugins` leaf (or the file top). */
    private fun settingsPluginsLocation(parsed: ParseResult.Valid): SourceLocation =
        parsed.sourceMap.resolve(
            parsed.file.bodies.singleOrNull()
                ?.properties?.firstOrNull { it.name.name == "plugins" }?.loc
                ?: parsed.file.bodies.singleOrNull()?.loc
                ?: parsed.file.loc,
        )

    /**
     * Registers a listener on the settings plugin container that reports any declarative settings
     * plugin applied after this point, i.e. outside the settings plugins block.
     */
    private fun installDeclarativePluginGuard(settings: SettingsInternal, documentName: String, parsed: ParseResult.Valid) {
        // `whenObjectAdded` fires only for plugins added from now on, so anything already applied
        // is never reported.
        settings.services.get(PluginManagerInternal::class.java).pluginContainer.whenObjectAdded { plugin ->
            val type = GeneratedSubclasses.unpackType(plugin)
            // The generated subclass is unpacked so that the check and the message use the
            // plugin's own class.
            if (DeclarativePlugins.isDeclarative(type)) {
                problems.declarativePluginAppliedOutsidePluginsBlock(
                    documentName, settingsPluginsLocation(parsed),
                    "the declarative settings plugin '${type.name}' was applied outside the settings " +
                        "plugins block; a declarative settings plugin's reactions and defaults " +
                        "are bound while the plugins block is evaluated, so applying one imperatively " +
                        "(e.g. from a reaction or another plugin) has no effect on this build's " +
                        "configuration model",
                )
            }
        }
    }

    /** Routes the Pass-1 `pluginManagement.includedBuilds` paths → the settings' `pluginManagement`. */
    private fun includePluginBuilds(settings: Settings, builds: ConfigurationNode) {
        val paths = builds.asList { it.asString() }
        // An empty list leaves `pluginManagement` untouched.
        if (paths.isNotEmpty()) settings.pluginManagement { pluginManagement -> paths.forEach(pluginManagement::includeBuild) }
    }

    /** Routes the Pass-1 `pluginManagement.repositories` block → the settings' `pluginManagement`. */
    private fun configureRepositories(settings: Settings, repositories: ConfigurationNode) {
        val notations = repositories.asList { it }
        if (notations.isNotEmpty()) {
            settings.pluginManagement { pm ->
                pm.repositories { handler -> addRepositories(handler, notations) }
            }
        }
    }

    /** Routes `dependencyResolutionManagement.repositories` → the settings' `dependencyResolutionManagement`. */
    private fun configureDependencyResolutionRepositories(settings: Settings, repositories: ConfigurationNode) {
        val notations = repositories.asList { it }
        if (notations.isNotEmpty()) {
            settings.dependencyResolutionManagement { dependencyResolutionManagement ->
                dependencyResolutionManagement.repositories { handler -> addRepositories(handler, notations) }
            }
        }
    }

    /**
     * Adds one repository per notation, dispatching on the notation's resolved branch: a builtin
     * repository by its symbol, or a Maven repository by URL string.
     */
    internal fun addRepositories(
        handler: RepositoryHandler,
        notations: List<ConfigurationNode>,
    ) {
        for (notation in notations) {
            // Only the two builtin symbols and URL strings are accepted. Any other branch or
            // symbol fails the build with `IllegalStateException`.
            when (val branch = notation.resolvedBranch()) {
                "BuiltinRepository" -> when (val builtinSymbol = notation.asString()) {
                    "gradlePluginPortal" -> handler.gradlePluginPortal()
                    "mavenCentral" -> handler.mavenCentral()
                    else -> error("unhandled builtin repository :$builtinSymbol")
                }
                "String" -> handler.maven { it.setUrl(notation.asString()) }
                else -> error("unhandled repository notation branch '$branch'")
            }
        }
    }

    /**
     * The `kotlin-dsl` plugins version that the `embedded-kotlin` request resolves to, read reflectively
     * from Gradle's Kotlin DSL support classes.
     */
    private fun expectedKotlinDslPluginsVersion(): String {
        // This is looked up by name at call time, so it is only evaluated for an `embedded-kotlin`
        // request without a version.
        val holder = Class.forName("org.gradle.kotlin.dsl.support.KotlinDslPluginsKt")
        return holder.getMethod("getExpectedKotlinDslPluginsVersion").invoke(null) as String
    }

    /**
     * Renders one Pass-1 `plugins` request as a [PluginRequestInternal]. The `embedded-kotlin` id is
     * expanded to `org.gradle.kotlin.embedded-kotlin`, defaulting its version to the expected
     * `kotlin-dsl` plugins version.
     */
    private fun toPluginRequest(request: ConfigurationNode): PluginRequestInternal {
        var pluginId = request.field("id").asString()
        var pinnedVersion = request.findField("version").map { it.asString() }.orElse(null)
        // For example, `id: "embedded-kotlin"` without a version becomes
        // `org.gradle.kotlin.embedded-kotlin` at the expected `kotlin-dsl` version. An explicit
        // version is kept.
        if (pluginId == "embedded-kotlin") {
            pluginId = "org.gradle.kotlin.embedded-kotlin"
            pinnedVersion = pinnedVersion ?: expectedKotlinDslPluginsVersion()
        }
        // `field` requires both `id` and `apply`, while `version` may be absent and is then passed
        // as `null`.
        return DefaultPluginRequest(
            DefaultPluginId.unvalidated(pluginId),
            request.field("apply").asBool(),
            PluginRequestInternal.Origin.OTHER,
            SETTINGS_FILE,
            null,
            pinnedVersion,
            null,
            null,
            null,
        )
    }

    /**
     * Binds the settings definition onto [settings]: `dependencyResolutionManagement.repositories`,
     * `rootProject.name` and the `include` paths.
     */
    private fun bind(settings: Settings, definition: EffectiveDefinition) {
        val root = EffectiveValueNode(definition.record)
        root.findField("dependencyResolutionManagement").ifPresent { dependencyResolutionManagement ->
            dependencyResolutionManagement.findField("repositories").ifPresent { configureDependencyResolutionRepositories(settings, it) }
        }
        // `rootProject` must carry a `name` when present.
        root.findField("rootProject").ifPresent { settings.rootProject.name = it.field("name").asString() }
        // Paths are included in list order.
        root.findField("include").ifPresent { node ->
            node.asList { include -> include.asString() }.forEach { settings.include(it) }
        }
    }

    companion object {
        /** The settings document's file name. */
        const val SETTINGS_FILE = "settings.gradle.xdcl"

        /** The distribution directory, under the Gradle home, used as a settings-classpath repository. */
        private const val DISTRIBUTION_REPOSITORY_DIR = "repo"

        /** The group of the built-in ecosystem libraries. */
        private const val BUILTIN_ECOSYSTEM_GROUP = "org.gradle"

        /** The module prefix of every built-in ecosystem library. */
        private const val BUILTIN_ECOSYSTEM_MODULE_PREFIX = "gradle-xdcl-"

        /** The xdcl API group, also served from the distribution repository. */
        private const val XDCL_API_GROUP = "org.xdcl"

        /** The resolve reason recorded on the built-in ecosystem version pin. */
        const val BUILTIN_ECOSYSTEM_PIN_REASON =
            "built-in XDCL ecosystem libraries are pinned to the running Gradle distribution"

        /**
         * The `-D` system property that, when `"true"`, makes project-document failures non-fatal
         * (see [reportOrThrow]).
         */
        const val LENIENT_SYNC_PROPERTY = "xdcl.sync.lenient"
        /**
         * The file looked up in a project directory when the project's build file is not itself an
         * XDCL document.
         */
        const val BUILD_FILE = "build.gradle.xdcl"

        /** The file-name suffix of an XDCL build document. */
        private const val XDCL_BUILD_FILE_SUFFIX = ".gradle.xdcl"

        /** The settings-document roots that Pass 1 evaluates: `pluginManagement` and `plugins`. */
        private val PASS1_ROOTS = setOf("pluginManagement", "plugins")

        private val logger = Logging.getLogger(XdclApply::class.java)

        /** Returns [state], failing when the build's settings are not an XDCL settings document. */
        fun requireState(state: XdclBuildState?, documentName: String): XdclBuildState = state
            ?: throw GradleException(
                "$documentName: a build.gradle.xdcl requires the build's settings to be a " +
                    "settings.gradle.xdcl (the schema registry is assembled at settings time)",
            )

        /**
         * Dispatches the reactions of [state] for an applied [definition] in [context], a [Settings] or
         * a [Project], binding facades through the reaction loader. Does nothing when the build has no
         * reactions or no reaction loader.
         */
        fun dispatch(state: XdclBuildState, context: Any, definition: EffectiveDefinition) {
            // Both the registry and its loader must be present, and the settings apply always sets
            // or clears them together.
            val reactions = state.reactions ?: return
            val loader = state.reactionLoader ?: return
            // Reactions receive the context's provider factory only.
            val providerFactory = when (context) {
                is Settings -> context.providers
                is Project -> context.providers
                else -> throw IllegalStateException(
                    "unsupported reaction context ${context::class.java.name}",
                )
            }
            // The callback runs for each activation no reaction handles. `shouldWarnUnhandled`
            // decides whether that activation is logged.
            ReactionDispatcher(reactions, ReflectiveFacadeBinder(providerFactory, loader)) { qname, ctx ->
                if (state.shouldWarnUnhandled(qname, ctx)) {
                    logger.warn("xdcl: no reaction handles the activation of '{}' in this context", qname)
                }
            }.dispatch(context, definition)
        }

        /** Whether the build was started with `-Dxdcl.sync.lenient=true`. */
        private fun isLenientSync(project: Project): Boolean =
            project.gradle.startParameter.systemPropertiesArgs[LENIENT_SYNC_PROPERTY] == "true"

        /**
         * Collects this project and its descendants whose XDCL build document exists: the build file
         * itself when it is a `.gradle.xdcl` file, otherwise `build.gradle.xdcl` in the project directory.
         */
        private fun ProjectDescriptor.preEvaluateProjectsVisit(
            out: ArrayList<ProjectTarget>,
        ) {
            val xdcl = if (buildFile.name.endsWith(XDCL_BUILD_FILE_SUFFIX)) {
                buildFile
            } else {
                File(projectDir, XdclApply.BUILD_FILE)
            }
            if (xdcl.isFile) {
                out.add(ProjectTarget(path, xdcl))
            }
            // The traversal is depth-first, with each parent before its children.
            children.forEach { it.preEvaluateProjectsVisit(out) }
        }
    }

    /**
     * Reads and evaluates the XDCL build document of every project under [settings] in parallel and
     * returns the configurations keyed by project path. A project whose document cannot be read is
     * left out.
     */
    internal fun preEvaluateProjects(settings: Settings, state: XdclBuildState): Map<String, XdclProjectConfiguration> {
        val targets = ArrayList<ProjectTarget>()
        settings.rootProject.preEvaluateProjectsVisit(
            targets,
        )
        // A build with no XDCL project documents skips the parallel stream.
        if (targets.isEmpty()) return emptyMap()
        // Unreadable documents map to `null` and are dropped. Their projects are evaluated later
        // in `applyProject`. Project paths are unique in the descriptor tree, so `toMap` loses
        // nothing.
        return targets
            .parallelStream()
            .map { target ->
                target.file.runCatching { readText() }.getOrNull()?.let { target.path to evaluateProject(state, target.file.path, it) }
            }.toList()
            .filterNotNull()
            .toMap()
    }

    private class ProjectTarget(val path: String, val file: File)

    /** The settings script's instrumented jars, schema roots and applied build refs. */
    private class PluginClasspath(
        val jars: List<File>,
        val schemaRoots: List<SchemaRoot>,
        val appliedBuilds: List<AppliedBuildRef>,
    )
}
