/*
 * Context-menu action that opens a git-flow popup for a selected directory that is itself a Git
 * repository root. Both update and actionPerformed go through repoFor, so the action shows only
 * when a popup could open.
 */
package com.torlavan.okogit.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.torlavan.okogit.git.GitFlowMenu
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryManager

class GitFlowAction : AnAction() {
    /**
     * update runs off the UI thread, so the repository lookup in repoFor does not block the
     * interface.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = repoFor(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val repo = repoFor(e) ?: return
        GitFlowMenu.open(project, repo) { it.showInBestPositionFor(e.dataContext) }
    }

    /**
     * Returns null when the event has no project or virtual file, or when the file is not a
     * directory. A directory that is not a registered repository root also resolves to null.
     */
    private fun repoFor(e: AnActionEvent): GitRepository? {
        val project = e.project ?: return null
        val vf = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
        if (!vf.isDirectory) return null
        return GitRepositoryManager.getInstance(project).getRepositoryForRootQuick(vf)
    }
}
