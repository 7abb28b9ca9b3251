package org.gradle.xdcl.provider

/**
 * Classifies plugin classes as *declarative*: a class is declarative when it carries
 * any of the xdcl annotations in [ANNOTATIONS] (`@BindReaction`, `@BindReactions`,
 * `@PluginDefaults`), matched by their qualified names.
 *
 * Any failure while reading the annotations counts as non-declarative.
 */
internal object DeclarativePlugins {

    private val ANNOTATIONS = setOf(
        "org.gradle.api.xdcl.BindReaction",
        "org.gradle.api.xdcl.BindReactions",
        "org.gradle.api.xdcl.PluginDefaults",
    )

    fun isDeclarative(type: Class<*>): Boolean = runCatching {
        // Compared by qualified name, not class identity, so an annotation loaded by another class
        // loader still matches.
        type.annotations.any { it.annotationClass.qualifiedName in ANNOTATIONS }
    }.getOrDefault(false)
}
