/*
 * Action that runs a cancellable background task on the project base directory: a
 * fast-forward-only pull, then a recursive submodule init and update. It then asks
 * OkoGitRepoService to rescan roots and refresh, and ends with one notification. Both git commands
 * always run, so the submodule step is attempted even if the pull failed.
 */
package com.torlavan.okogit.actions

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.util.GitCli

class SyncSubmodulesAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project: Project = e.project ?: return
        // A project without a base path has no directory to run git in, so the action silently
        // does nothing.
        val base = project.basePath ?: return

        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: sincronizando submódulos", true) {
            override fun run(indicator: ProgressIndicator) {
                indicator.text = "git pull --ff-only"
                val pull = GitCli.git(base, "pull", "--ff-only")
                indicator.text = "git submodule update --init --recursive"
                // Submodule checkouts can be slow, so this call gets a 300,000 ms (five-minute)
                // timeout; the pull uses GitCli's default.
                val sub = GitCli.git(base, "submodule", "update", "--init", "--recursive", timeoutMs = 300_000)

                // Reescanear los repos detectados y refrescar
                val service = project.getService(OkoGitRepoService::class.java)
                // Roots are rescanned before the refresh, so the refresh covers any repositories
                // the submodule update added.
                service.rescanRoots()
                service.refreshAsync()

                // Success needs both exit codes to be zero. A failed pull followed by a working
                // submodule update still produces a warning.
                val ok = pull.exitCode == 0 && sub.exitCode == 0
                notify(project,
                    if (ok) "Sincronización de submódulos completada." else "Sincronización terminada con errores (revisa el control de versiones).",
                    if (ok) NotificationType.INFORMATION else NotificationType.WARNING)
            }
        })
    }

    private fun notify(project: Project, message: String, type: NotificationType) {
        NotificationGroupManager.getInstance()
            .getNotificationGroup("OkoGit")
            .createNotification(message, type)
            .notify(project)
    }
}
