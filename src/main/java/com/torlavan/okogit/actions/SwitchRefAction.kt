/*
 * Context-menu action that lets the user pick a ref to switch to in the repository rooted at the
 * selected directory. The same repoFor check decides both whether the action is visible and
 * whether the chooser opens.
 */
package com.torlavan.okogit.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.torlavan.okogit.git.RefSwitcher
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryManager

class SwitchRefAction : AnAction() {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = repoFor(e) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val repo = repoFor(e) ?: return
        // The lambda receives the popup from RefSwitcher and places it near the invocation point
        // using the event's data context.
        RefSwitcher.choose(project, repo) { popup -> popup.showInBestPositionFor(e.dataContext) }
    }

    /**
     * Null unless there is a project and a selected directory. Only a directory registered as a
     * repository root resolves to a repository.
     */
    private fun repoFor(e: AnActionEvent): GitRepository? {
        val project = e.project ?: return null
        val vf = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
        if (!vf.isDirectory) return null
        return GitRepositoryManager.getInstance(project).getRepositoryForRootQuick(vf)
    }
}
