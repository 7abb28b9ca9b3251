// Stand-in for Gradle's GeneratedSubclasses.
package org.gradle.api.internal

/** Maps a plugin instance to its own class; the stand-in host generates no subclasses. */
object GeneratedSubclasses {
    fun unpackType(plugin: Any): Class<*> = plugin.javaClass
}
