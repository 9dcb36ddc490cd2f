package com.torlavan.okogit.git

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBLabel
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.util.GitCli
import git4idea.branch.GitBrancher
import git4idea.repo.GitRepository

/**
 * Switcher de ramas: popup con todas las ramas LOCALES + TAGS del repo. Elegir una =
 *  - rama local existente   -> checkout (equivale a `git checkout X`)
 *  - tag                     -> detached HEAD (equivale a `git checkout a.b.c`)
 */
object RefSwitcher {

  fun choose(project: Project, repo: GitRepository, show: (JBPopup) -> Unit) {
    // Las ramas ya estan en memoria, pero `git tag` es un subproceso: se lee en segundo plano.
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: leyendo ramas y tags…", true) {
      override fun run(indicator: ProgressIndicator) {
        val items = collect(repo)
        // The popup is built on the UI thread, not in the background task.
        ApplicationManager.getApplication().invokeLater {
          // The project may have closed while tags were read, and an empty list means there is
          // nothing to pick, so no popup is shown then.
          if (project.isDisposed || items.isEmpty()) return@invokeLater
          show(buildPopup(project, repo, items))
        }
      }
    })
  }

  private fun collect(repo: GitRepository): List<RefItem> {
    val current = repo.currentBranch?.name
    // The list is sorted by name first, and the later stable sort that lifts the current branch
    // keeps that order for the rest.
    val locals = repo.branches.localBranches.map { it.name }.sorted()
      .map { RefItem(it, RefItem.Kind.LOCAL, it == current) }
    // A failed or timed-out `git tag` yields no tags instead of an error, so the popup still lists
    // the local branches.
    val tags = runCatching {
      GitCli.git(repo.root.path, "tag", "--sort=-v:refname", timeoutMs = 15_000).stdout
        .lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
    }.getOrDefault(emptyList()).map { RefItem(it, RefItem.Kind.TAG, false) }
    // Locales primero (current arriba del todo), despues tags por version (la mas alta primero).
    return locals.sortedByDescending { it.current } + tags
  }

  private fun buildPopup(project: Project, repo: GitRepository, items: List<RefItem>): JBPopup =
    JBPopupFactory.getInstance()
      .createPopupChooserBuilder(items)
      .setTitle("${repo.root.name}: cambiar a rama/tag")
      .setRenderer(SimpleListCellRenderer.create { label: JBLabel, item: RefItem?, _ ->
        if (item != null) {
          label.text = if (item.current) "● ${item.name}" else item.name
          label.icon = if (item.kind == RefItem.Kind.TAG) AllIcons.Nodes.Tag else AllIcons.Vcs.Branch
        }
      })
      .setNamerForFiltering { it.name }
      .setItemChosenCallback { item -> checkout(project, repo, item) }
      .createPopup()

  // GitBrancher corre el checkout de forma asincrona; al terminar se refresca OkoGitRepoService.
  private fun checkout(project: Project, repo: GitRepository, item: RefItem) {
    // Picking the branch already checked out does nothing, so no checkout or refresh runs.
    if (item.current) return
    val brancher = GitBrancher.getInstance(project)
    // The service lookup may yield null, and then the refresh is skipped.
    val refresh = Runnable { project.getService(OkoGitRepoService::class.java)?.refreshAsync() }
    when (item.kind) {
      RefItem.Kind.LOCAL -> brancher.checkout(item.name, false, listOf(repo), refresh)
      // Tag -> detached HEAD (equivale a `git checkout a.b.c`).
      RefItem.Kind.TAG -> brancher.checkout(item.name, true, listOf(repo), refresh)
    }
  }
}
