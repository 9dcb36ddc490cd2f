// Stand-in for the IntelliJ Platform API (not the IDE's code): re-checks, on a background thread,
// which mapped Git roots still exist, so the repositories follow the disk.
package com.intellij.openapi.vcs.roots

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import git4idea.repo.GitRepositoryManager

class VcsRootScanner(private val project: Project) {
    fun scheduleScan() {
        ApplicationManager.getApplication().executeOnPooledThread {
            if (!project.isDisposed) GitRepositoryManager.getInstance(project).rescan()
        }
    }

    companion object {
        @JvmStatic fun getInstance(project: Project): VcsRootScanner = project.getService(VcsRootScanner::class.java)
    }
}
