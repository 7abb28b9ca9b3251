// Stand-in for the xdcl engine's settings schema registry assembly.
package xdcl.gradle

import org.gradle.api.xdcl.internal.UniverseComposition
import xdcl.classpath.SchemaRoot
import xdcl.data.ParseResult
import xdcl.data.Parser
import xdcl.data.ast.ListValue
import xdcl.data.ast.LiteralValue
import xdcl.data.ast.NameValue
import xdcl.eval.EvalError
import xdcl.eval.ListType
import xdcl.eval.NamedType
import xdcl.eval.QName
import xdcl.eval.ScalarType
import xdcl.eval.SchemaRegistry
import xdcl.eval.TypeDecl
import xdcl.eval.TypeExpr
import xdcl.eval.UnionType
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/** A registry, or the located errors of the schemas that kept it from being assembled. */
sealed interface AssemblyResult {
    class Assembled(val registry: SchemaRegistry) : AssemblyResult

    /** [diagnostics] renders [errors] as `doc:line:column:message` lines. */
    class Failed(
        val errors: List<EvalError>,
        val schemaSourceMaps: Map<String, SourceMap>,
        val diagnostics: String,
    ) : AssemblyResult
}

/**
 * Joins the built-in bootstrap schema with a composition's schema roots. Each schema body declares the
 * type its name gives: `field = "TypeExpr"` declares a field, `symbols = [a, b]` makes it an enum.
 */
object SettingsRegistryAssembler {
    const val BOOTSTRAP_DOCUMENT = "xdcl-gradle-bootstrap.xdcl"

    private val BOOTSTRAP = SchemaRoot(
        BOOTSTRAP_DOCUMENT,
        """
        xdcl.gradle.bootstrap.Settings {
            pluginManagement = "PluginManagement"
            plugins = "[PluginRequest]"
            dependencyResolutionManagement = "DependencyResolutionManagement"
            rootProject = "RootProject"
            include = "[String]"
        }
        xdcl.gradle.bootstrap.PluginManagement { repositories = "[BuiltinRepository|String]" includedBuilds = "[String]" }
        xdcl.gradle.bootstrap.DependencyResolutionManagement { repositories = "[BuiltinRepository|String]" }
        xdcl.gradle.bootstrap.PluginRequest { id = "String" version = "String" apply = "Boolean" }
        xdcl.gradle.bootstrap.RootProject { name = "String" }
        xdcl.gradle.bootstrap.BuiltinRepository { symbols = [gradlePluginPortal, mavenCentral] }
        """.trimIndent(),
    )

    private val SCALARS = setOf("String", "Boolean", "Int")

    fun assemble(composition: UniverseComposition): AssemblyResult {
        val errors = ArrayList<EvalError>()
        val sourceMaps = LinkedHashMap<String, SourceMap>()
        val types = LinkedHashMap<QName, TypeDecl>()
        // Named types are checked once every schema has declared its own.
        val references = ArrayList<Triple<String, Int, TypeExpr>>()
        for (root in listOf(BOOTSTRAP) + composition.classpathRoots) {
            val parsed = Parser.parse(root.documentName, root.text)
            sourceMaps[root.documentName] = parsed.sourceMap
            if (parsed is ParseResult.Invalid) {
                parsed.errors.mapTo(errors) { EvalError(it.loc, root.documentName, it.message) }
                continue
            }
            for (body in (parsed as ParseResult.Valid).file.bodies) {
                val name = QName.of(body.name.name)
                if (name in types) {
                    errors += EvalError(body.loc, root.documentName, "type '$name' is declared twice")
                    continue
                }
                val symbols = (body.properties.singleOrNull { it.name.name == "symbols" }?.value as? ListValue)
                    ?.items?.mapNotNull { (it as? NameValue)?.name }
                val fields = LinkedHashMap<String, TypeExpr>()
                if (symbols == null) {
                    for (property in body.properties) {
                        val type = ((property.value as? LiteralValue)?.value as? String)?.let { typeExpr(it, name.parts.dropLast(1)) }
                        if (type == null) {
                            errors += EvalError(property.value.loc, root.documentName, "expected a type expression for '${property.name.name}'")
                        } else {
                            fields[property.name.name] = type
                            references += Triple(root.documentName, property.value.loc, type)
                        }
                    }
                }
                types[name] = TypeDecl(name, fields, symbols)
            }
        }
        for ((documentName, loc, type) in references) {
            names(type).filter { it !in types }.forEach { errors += EvalError(loc, documentName, "unknown type '$it'") }
        }
        if (errors.isEmpty()) return AssemblyResult.Assembled(SchemaRegistry(types))
        val diagnostics = errors.joinToString("\n") {
            "${locationPrefix(it.documentName, sourceMaps.getValue(it.documentName).resolve(it.loc))}:${it.message}"
        }
        return AssemblyResult.Failed(errors, sourceMaps, diagnostics)
    }

    private fun names(type: TypeExpr): List<QName> = when (type) {
        is NamedType -> listOf(type.name)
        is ListType -> names(type.element)
        is UnionType -> type.branches.flatMap(::names)
        is ScalarType -> emptyList()
    }

    /** Parses `alt ('|' alt)*`, `alt := scalar | '[' TypeExpr ']' | name`; a simple name is in [pkg]. */
    private fun typeExpr(text: String, pkg: List<String>): TypeExpr? {
        val t = text.filterNot(Char::isWhitespace)
        var pos = 0
        fun union(): TypeExpr? {
            fun alt(): TypeExpr? {
                if (t.startsWith("[", pos)) {
                    pos++
                    val element = union()
                    if (!t.startsWith("]", pos)) return null
                    pos++
                    return element?.let(::ListType)
                }
                val end = t.indexOfAny(charArrayOf('|', ']'), pos).let { if (it < 0) t.length else it }
                val name = t.substring(pos, end)
                pos = end
                return when {
                    name.isEmpty() -> null
                    name in SCALARS -> ScalarType(name)
                    '.' in name -> NamedType(QName.of(name))
                    else -> NamedType(QName(pkg + name))
                }
            }
            val branches = mutableListOf(alt() ?: return null)
            while (t.startsWith("|", pos)) {
                pos++
                branches += alt() ?: return null
            }
            return branches.singleOrNull() ?: UnionType(branches)
        }
        return union()?.takeIf { pos == t.length }
    }
}
