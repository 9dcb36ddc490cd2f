// Stand-in for the IntelliJ Platform API (not the IDE's code): the project's VCS directory
// mappings, first filled with the Git roots found under the project folder (kept in memory).
// Setting them re-reads the repositories and publishes VCS_REPOSITORY_MAPPING_UPDATED.
package com.intellij.openapi.vcs

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.roots.VcsRootDetector
import git4idea.repo.GitRepositoryManager

class ProjectLevelVcsManager(private val project: Project) {
    @Volatile private var mappings: List<VcsDirectoryMapping>? = null

    val directoryMappingsDoNotUse: List<VcsDirectoryMapping>
        get() = mappings ?: synchronized(this) {
            mappings ?: VcsRootDetector.getInstance(project).detect().mapNotNull { root ->
                val path = root.path?.path ?: return@mapNotNull null
                val dir = if (path == project.basePath) "" else path.replace('\\', '/')
                VcsDirectoryMapping(dir, root.vcs?.name ?: return@mapNotNull null)
            }.also { mappings = it }
        }

    fun setDirectoryMappings(items: List<VcsDirectoryMapping>) {
        mappings = items.toList()
        GitRepositoryManager.getInstance(project).rescan()
        project.messageBus.syncPublisher(VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED).mappingChanged()
    }

    companion object {
        @JvmStatic fun getInstance(project: Project): ProjectLevelVcsManager = project.getService(ProjectLevelVcsManager::class.java)
    }
}
