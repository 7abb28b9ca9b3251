// Stand-in for the xdcl engine's reaction registry, dispatcher and facade binder.
package xdcl.gradle.reaction

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.Callable
import org.gradle.api.Provider
import org.gradle.api.ProviderFactory
import org.gradle.api.xdcl.BindReaction
import org.gradle.api.xdcl.ConfigurationNode
import xdcl.eval.EffectiveDefinition
import xdcl.eval.QName
import xdcl.eval.Record

/** The reaction class names bound to each marker, the qualified name of a record type. */
class ReactionRegistry private constructor(private val bindings: Map<String, List<String>>) {

    /** The reaction class names bound to [type], in binding order. */
    internal fun reactionsFor(type: QName): List<String> = bindings[type.toString()].orEmpty()

    companion object {
        /** Collects every [BindReaction] of [carriers], in carrier order and then declaration order. */
        fun scan(vararg carriers: Class<*>): ReactionRegistry {
            val bindings = LinkedHashMap<String, MutableList<String>>()
            for (carrier in carriers) {
                for (binding in carrier.getAnnotationsByType(BindReaction::class.java)) {
                    bindings.getOrPut(binding.marker) { ArrayList() }.add(binding.reaction)
                }
            }
            return ReactionRegistry(bindings)
        }
    }
}

/**
 * Binds facade interfaces to records by proxies created in [loader]: `getX()`, `isX()` and `x()`
 * read field `x`. A `Provider` result comes through [providerFactory], a [ConfigurationNode] result
 * is the field's [EffectiveValueNode], another interface binds a nested record; an unset field is
 * null.
 */
class ReflectiveFacadeBinder(
    private val providerFactory: ProviderFactory,
    internal val loader: ClassLoader,
) {

    /** A proxy of the [facade] interface that reads [record]. */
    internal fun bind(facade: Class<*>, record: Record): Any =
        Proxy.newProxyInstance(loader, arrayOf(facade), facadeHandler(record))

    private fun facadeHandler(record: Record) = InvocationHandler { proxy, method, args ->
        // The proxy sends Object's `equals`, `hashCode` and `toString` here too; they must not read
        // a field. A facade equals only itself.
        when {
            method.declaringClass != Any::class.java -> read(record, method)
            method.name == "equals" -> proxy === args[0]
            method.name == "hashCode" -> System.identityHashCode(proxy)
            else -> "facade of $record"
        }
    }

    private fun read(record: Record, method: Method): Any? {
        check(method.parameterCount == 0) { "facade method ${method.name} takes parameters" }
        val value = record.fields[fieldName(method.name)] ?: return null
        val type = method.returnType
        return when {
            type == Provider::class.java -> providerFactory.provider(Callable { value })
            type == ConfigurationNode::class.java -> EffectiveValueNode(value)
            type.isInterface && value is Record -> bind(type, value)
            else -> value
        }
    }

    /** `getX` and `isX` read `x`; any other name is the field's own. */
    private fun fieldName(methodName: String): String {
        for (prefix in listOf("get", "is")) {
            val rest = methodName.removePrefix(prefix)
            if (rest != methodName && rest.firstOrNull()?.isUpperCase() == true) {
                return rest.replaceFirstChar { it.lowercase() }
            }
        }
        return methodName
    }
}

/**
 * Runs the reactions of [registry] on a definition's root record: each bound reaction class whose
 * `react(target, facade)` takes the context gets a facade bound by [binder]. When none runs,
 * [onUnhandled] hears the record's type and the context.
 */
class ReactionDispatcher(
    private val registry: ReactionRegistry,
    private val binder: ReflectiveFacadeBinder,
    private val onUnhandled: (QName, Any) -> Unit,
) {

    fun dispatch(context: Any, definition: EffectiveDefinition) {
        val record = definition.record
        var handled = false
        for (name in registry.reactionsFor(record.type)) {
            val reactionClass = Class.forName(name, true, binder.loader)
            // A bridge `react(Object, Object)` would accept any context but has no facade interface.
            val react = reactionClass.methods.firstOrNull {
                it.name == "react" && it.parameterCount == 2 && !it.isBridge &&
                    it.parameterTypes[0].isInstance(context)
            } ?: continue
            val reaction = reactionClass.getDeclaredConstructor().newInstance()
            val facade = binder.bind(react.parameterTypes[1], record)
            try {
                react.invoke(reaction, context, facade)
            } catch (failure: InvocationTargetException) {
                // The reaction's own failure (e.g. a GradleException) reaches the build unwrapped.
                throw failure.targetException
            }
            handled = true
        }
        if (!handled) onUnhandled(record.type, context)
    }
}
