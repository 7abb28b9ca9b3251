// Stand-in for Gradle's ClassLoaderScope.
package org.gradle.api.internal.initialization

import java.io.File
import java.net.URLClassLoader

/** The classpath a script's plugins load from. */
class ClassLoaderScope {
    val classpath: MutableList<File> = ArrayList()

    /**
     * A loader over [classpath] whose parent is the host's loader, made once when first asked:
     * files added to [classpath] afterwards are not seen.
     */
    val exportClassLoader: ClassLoader by lazy {
        URLClassLoader(classpath.map { it.toURI().toURL() }.toTypedArray(), ClassLoaderScope::class.java.classLoader)
    }

    /** Marks the scope complete; the stand-in host has nothing to seal, so it only returns the scope. */
    fun lock(): ClassLoaderScope = this
}
