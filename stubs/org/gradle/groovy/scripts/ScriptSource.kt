// Stand-in for Gradle's ScriptSource.
package org.gradle.groovy.scripts

import java.io.File

/** A script read from [file]; its path names it in diagnostics. */
class ScriptSource(file: File) {
    val fileName: String? = file.path

    val resource = TextResource(file)
}

/** A script's text, read when asked for. */
class TextResource(private val file: File) {
    val text: String
        get() = file.readText()
}
