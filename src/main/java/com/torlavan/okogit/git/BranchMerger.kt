/*
 * Merges a chosen branch into the checked-out branch with a no-fast-forward merge. It can start
 * from a picker or from a direct call. choose reads branch names in a cancellable background task
 * and then builds the filterable popup on the UI thread. Both the popup selection and mergeBranch
 * go through confirmAndMerge before merge runs git in another background task. The current branch
 * name is read once at entry and passed on to the popup title, dialogs and commit message. After
 * git exits, the repository model is updated, a service refresh is queued and one notification
 * reports the outcome.
 */
package com.torlavan.okogit.git

import com.intellij.icons.AllIcons
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.SimpleListCellRenderer
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.util.GitCli
import git4idea.repo.GitRepository

/**
 * Merges a branch into the current branch using
 * `git merge --no-ff <branch>` so the merge keeps the merged branch as a
 * distinct parent commit. The source branch may be
 * local or remote (remote-tracking, e.g. `origin/feature/x`), since `merge`
 * accepts both directly. On conflicts the merge is left in progress
 * (MERGING state) so the IDE's own merge UI can resolve and complete them.
 */
object BranchMerger {

    /** Builds a popup of local+remote branches and hands it to [show]; choosing one asks for confirmation and merges. */
    fun choose(project: Project, repo: GitRepository, show: (JBPopup) -> Unit) {
        // currentBranch is null in detached HEAD, so this is checked before any background work
        // starts; otherwise a task would read branches for a repo that has nothing to merge into.
        val current = repo.currentBranch?.name
        if (current == null) {
            Messages.showWarningDialog(
                project,
                "El repo está en «detached HEAD». Haz checkout de una rama antes de mergear.",
                "OkoGit: merge",
            )
            return
        }
        // Reading branch lists runs off the UI thread so the IDE stays responsive on large repos.
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: leyendo ramas…", true) {
            override fun run(indicator: ProgressIndicator) {
                val items = collect(repo)
                // Dialogs and popups must be shown on the event dispatch thread, so the result
                // hops back here. The project may have closed while branches were read, hence the
                // disposed check.
                ApplicationManager.getApplication().invokeLater {
                    if (project.isDisposed) return@invokeLater
                    // Empty only when the current branch is the sole local branch and there are no
                    // remote-tracking branches.
                    if (items.isEmpty()) {
                        Messages.showInfoMessage(project, "No hay otras ramas que mergear.", "OkoGit: merge")
                    } else {
                        show(buildPopup(project, repo, current, items))
                    }
                }
            }
        })
    }

    /** Local branches (sans current) first, then remote-tracking ones. */
    internal fun collect(repo: GitRepository): List<MergeItem> {
        // Only local branches drop the current name; remotes are not filtered, so origin/main is
        // still listed while main is checked out.
        val current = repo.currentBranch?.name
        val locals = repo.branches.localBranches
            .map { it.name }
            .filter { it != current }
            .sorted()
            .map { MergeItem(it, remote = false) }
        val remotes = repo.branches.remoteBranches
            .map { it.name }
            .sorted()
            .map { MergeItem(it, remote = true) }
        // For example, locals [develop, feature/a] plus remotes [origin/develop] give develop,
        // feature/a, origin/develop.
        return locals + remotes
    }

    /** Builds (does not show) the single-select chooser popup for merge targets. */
    internal fun buildPopup(
        project: Project,
        repo: GitRepository,
        current: String,
        items: List<MergeItem>,
    ): JBPopup =
        JBPopupFactory.getInstance()
            .createPopupChooserBuilder(items)
            .setTitle("${repo.root.name}: merge --no-ff en «$current»")
            .setRenderer(SimpleListCellRenderer.create<MergeItem> { label, value, _ ->
                if (value != null) {
                    label.text = value.name
                    // Remote-tracking entries get the Branch icon and local ones get BranchNode,
                    // so the two kinds can be told apart in one list.
                    label.icon = if (value.remote) AllIcons.Vcs.Branch else AllIcons.Vcs.BranchNode
                }
            })
            .setNamerForFiltering { it.name }
            .setItemChosenCallback { confirmAndMerge(project, repo, current, it.name) }
            .createPopup()

    /** Confirms then merges [branch] into the current branch. Warns instead on detached HEAD. */
    fun mergeBranch(project: Project, repo: GitRepository, branch: String) {
        val current = repo.currentBranch?.name
        if (current == null) {
            Messages.showWarningDialog(
                project,
                "El repo está en «detached HEAD». Haz checkout de una rama antes de mergear.",
                "OkoGit: merge",
            )
            return
        }
        // This is an exact name comparison, so passing origin/main while on main passes this
        // check.
        if (branch == current) {
            Messages.showInfoMessage(project, "«$branch» ya es la rama actual.", "OkoGit: merge")
            return
        }
        confirmAndMerge(project, repo, current, branch)
    }

    private fun confirmAndMerge(project: Project, repo: GitRepository, current: String, branch: String) {
        val confirm = Messages.showYesNoDialog(
            project,
            "Se fusionará «$branch» en «$current» con merge --no-ff " +
                "(queda commit de merge que conserva la marca de la rama). " +
                "Si hay conflictos, se resuelven con la UI del IDE.\n\n¿Continuar?",
            "OkoGit: merge en $current",
            "Merge --no-ff",
            "Cancelar",
            Messages.getQuestionIcon(),
        )
        // Any answer other than YES, including closing the dialog, cancels without running git.
        if (confirm != Messages.YES) return
        merge(project, repo, current, branch)
    }

    private fun merge(project: Project, repo: GitRepository, current: String, branch: String) {
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: merge $branch → $current", true) {
            override fun run(indicator: ProgressIndicator) {
                // Passing -m keeps git from opening an editor for the merge message. The timeout
                // of 300_000 ms allows up to five minutes.
                val out = GitCli.git(
                    repo.root.path,
                    "merge", "--no-ff", branch, "-m", "Merge branch '$branch' into $current",
                    timeoutMs = 300_000,
                )
                // The model is updated whatever the exit code, because a failed merge can still
                // leave the repo in MERGING state with changed files.
                repo.update()
                // The refresh is queued on the UI thread, while the notification below is posted
                // directly from this background thread.
                ApplicationManager.getApplication().invokeLater {
                    if (!project.isDisposed) {
                        project.getService(OkoGitRepoService::class.java)?.refreshAsync()
                    }
                }
                // Every non-zero exit code, whatever its cause, produces the warning that mentions
                // MERGING.
                if (out.exitCode == 0) {
                    notify(project, "Merge de '$branch' en '$current': completado.", NotificationType.INFORMATION)
                } else {
                    // Output from stdout and stderr is joined and trimmed, so git's own report
                    // appears under the warning text.
                    val detail = (out.stdout + out.stderr).trim()
                    notify(
                        project,
                        "Merge de '$branch' en '$current' con incidencias (¿conflictos?). " +
                            "El repo queda en estado MERGING: resuelve los conflictos en el IDE y completa el commit.\n$detail",
                        NotificationType.WARNING,
                    )
                }
            }
        })
    }

    /**
     * Notifications are created in the notification group looked up by the id OkoGit and attached
     * to the given project.
     */
    internal fun notify(project: Project, message: String, type: NotificationType) {
        NotificationGroupManager.getInstance()
            .getNotificationGroup("OkoGit")
            .createNotification(message, type)
            .notify(project)
    }
}
