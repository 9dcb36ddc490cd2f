// Stand-in for the IntelliJ Platform API (not the IDE's code): the project's VCS options; here
// only the git roots the user chose not to register.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class VcsConfiguration {
    private val ignoredUnregisteredRoots = ConcurrentHashMap.newKeySet<String>()

    fun addIgnoredUnregisteredRoots(roots: Collection<String>) { ignoredUnregisteredRoots.addAll(roots) }
    fun removeFromIgnoredUnregisteredRoots(roots: Collection<String>) { ignoredUnregisteredRoots.removeAll(roots.toSet()) }

    companion object {
        @JvmStatic fun getInstance(project: Project): VcsConfiguration = project.getService(VcsConfiguration::class.java)
    }
}
