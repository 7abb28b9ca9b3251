// Stand-in for Gradle's MavenArtifactRepository and RepositoryContentDescriptor.
package org.gradle.api.artifacts.repositories

import java.net.URI
import org.gradle.api.Action

/** A Maven repository: its name, its url (none for the well-known ones) and its content filter. */
class MavenArtifactRepository(var name: String) {
    var url: URI? = null

    /** What [content] declared this repository may serve. */
    val contentDescriptor = RepositoryContentDescriptor()

    /** Sets [url] from a [URI] or from anything whose string form is one. */
    fun setUrl(url: Any) {
        this.url = url as? URI ?: URI(url.toString())
    }

    fun content(action: Action<RepositoryContentDescriptor>) {
        action.execute(contentDescriptor)
    }
}

/** The modules a repository is restricted to, recorded in declaration order. */
class RepositoryContentDescriptor {
    private val recorded = ArrayList<String>()

    /** Each include as `module <groupRegex>:<moduleRegex>` or `group <group>`. */
    val includes: List<String>
        get() = recorded.toList()

    fun includeModuleByRegex(groupRegex: String, moduleRegex: String) {
        recorded.add("module $groupRegex:$moduleRegex")
    }

    fun includeGroup(group: String) {
        recorded.add("group $group")
    }
}
