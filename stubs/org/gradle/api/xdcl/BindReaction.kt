// Stand-in for the xdcl engine's annotation that binds a type to a reaction class.
package org.gradle.api.xdcl

/**
 * Binds the records of the type named [marker] (a qualified name) to the reaction class named
 * [reaction] (a qualified class name). Repeatable: a carrier may bind several.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
// A Java-visible container, so `Class.getAnnotationsByType` sees each repeated binding.
@JvmRepeatable(BindReactions::class)
annotation class BindReaction(val marker: String, val reaction: String)

/** The container of repeated [BindReaction]s on one class. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class BindReactions(val value: Array<BindReaction>)
