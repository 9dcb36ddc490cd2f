/*
 * Lets the user pick a repository nested inside another open repository, then one of its tags,
 * then checks that tag out and stages the new pointer in the enclosing repository. Control runs
 * open, then discover, then chooseTag from the first popup's callback, then apply from the second
 * popup's callback. Git work runs in cancellable background tasks, and popups are built back on
 * the UI thread. The caller's log and show callbacks are passed down unchanged, so every message
 * and popup goes through them. The superproject is only staged, never committed.
 */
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
import git4idea.repo.GitRepository

/**
 * Fijar un puntero de submódulo a un tag, desde un solo lugar.
 *
 * Si el git checkout del submódulo falla (por ejemplo, por cambios sin
 * commitear), se omite el add y no se toca el superproyecto; el log lo dice.
 */
object SubmoduleTag {

    /**
     * Elegir el submódulo con un popup con filtro de texto.
     * Al elegir, encadena con el popup de tags de ese submódulo.
     */
    fun open(
        project: Project,
        repos: List<GitRepository>,
        log: (String) -> Unit,
        show: (JBPopup) -> Unit
    ) {
        // With no nested repositories, nothing opens and only the log line is written.
        val subs = discover(repos)
        if (subs.isEmpty()) { log("No hay submódulos en este proyecto."); return }
        val popup = JBPopupFactory.getInstance()
            .createPopupChooserBuilder(subs)
            .setTitle("Submódulo cuyo puntero fijar a un tag")
            .setRenderer(SimpleListCellRenderer.create<Sub> { label, value, _ ->
                if (value != null) { label.text = value.label; label.icon = AllIcons.Nodes.Module }
            })
            .setNamerForFiltering { it.label }
            .setItemChosenCallback { sub -> chooseTag(project, sub, log, show) }
            .createPopup()
        show(popup)
    }

    /**
     * A repository counts as a submodule when another repository's root, plus '/', prefixes its
     * path. The longest such root wins, so nesting binds to the nearest parent. Example: roots /p,
     * /p/lib, /p/lib/x give x under /p/lib, lib under /p, and /p is dropped. The result is sorted
     * by label, ignoring case.
     */
    private fun discover(repos: List<GitRepository>): List<Sub> =
        repos.mapNotNull { sub ->
            val subPath = sub.root.path.trimEnd('/')
            // The identity check keeps a repository from being its own parent, and the appended
            // '/' stops /p/lib from prefixing /p/lib2.
            val parent = repos.asSequence()
                .filter { it !== sub }
                .filter { subPath.startsWith(it.root.path.trimEnd('/') + "/") }
                .maxByOrNull { it.root.path.length }
                ?: return@mapNotNull null
            // relPath is the submodule path relative to its parent's root, which is what git add
            // needs when run in the parent.
            Sub(sub, parent, subPath.removePrefix(parent.root.path.trimEnd('/') + "/"))
        }.sortedBy { it.label.lowercase() }

    /**
     * The label adds the parent's root name, so equal relative paths under different parents stay
     * distinguishable in the filtered list.
     */
    private data class Sub(val repo: GitRepository, val parent: GitRepository, val relPath: String) {
        val label: String get() = "$relPath  (en ${parent.root.name})"
    }

    // Lista los tags del submódulo (trayendo antes los del remoto),
    // del más nuevo al más viejo, y los ofrece en otro popup.
    private fun chooseTag(project: Project, sub: Sub, log: (String) -> Unit, show: (JBPopup) -> Unit) {
        ProgressManager.getInstance().run(
            object : Task.Backgroundable(project, "OkoGit: leyendo tags de ${sub.relPath}…", true) {
                override fun run(indicator: ProgressIndicator) {
                    // Sin esto el listado local no incluye los tags nuevos del remoto.
                    GitCli.git(sub.repo.root.path, arrayOf("fetch", "--tags"), 120_000)

                    // -v:refname sorts by version, newest first, so v1.10 comes before v1.9. Blank
                    // output lines are dropped. The fetch result above is not checked, so local
                    // tags are still listed when fetching fails.
                    val tags = GitCli.git(sub.repo.root.path, arrayOf("tag", "--sort=-v:refname"), 15_000)
                        .stdout.lineSequence()
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .toList()

                    // Popups must be created on the UI thread, so the list is handed back through
                    // invokeLater. The project may have closed while git ran.
                    ApplicationManager.getApplication().invokeLater {
                        if (project.isDisposed) return@invokeLater
                        if (tags.isEmpty()) {
                            log("El submódulo ${sub.relPath} no tiene tags.")
                            return@invokeLater
                        }
                        val popup = JBPopupFactory.getInstance()
                            .createPopupChooserBuilder(tags)
                            .setTitle("${sub.relPath}: tag al que fijar el puntero")
                            .setRenderer(SimpleListCellRenderer.create<String> { label, value, _ ->
                                if (value != null) { label.text = value; label.icon = AllIcons.Nodes.Tag }
                            })
                            .setNamerForFiltering { it }
                            .setItemChosenCallback { tag -> apply(project, sub, tag, log) }
                            .createPopup()
                        show(popup)
                    }
                }
            }
        )
    }

    /**
     * Checkout must come first: git add in the parent stages whatever commit the submodule's HEAD
     * is on, so adding after a failed checkout would stage the old pointer.
     */
    private fun apply(project: Project, sub: Sub, tag: String, log: (String) -> Unit) {
        // en segundo plano: checkout y add pueden tardar
        ProgressManager.getInstance().run(
            object : Task.Backgroundable(project, "OkoGit: fijar ${sub.relPath} → $tag", true) {
                override fun run(indicator: ProgressIndicator) {
                    log("========== ${sub.relPath} → $tag ==========")

                    indicator.text = "git checkout $tag"
                    log("── ${sub.repo.root.name}   $ git checkout $tag")
                    val co = GitCli.git(sub.repo.root.path, arrayOf("checkout", tag), 120_000)
                    (co.stdout + co.stderr).trim().takeIf { it.isNotEmpty() }?.let(log)
                    if (co.exitCode != 0) {
                        log("   ✗ checkout falló (exit ${co.exitCode}); no se toca el superproyecto.")
                        return
                    }

                    indicator.text = "git add ${sub.relPath}"
                    log("── ${sub.parent.root.name}   $ git add ${sub.relPath}")
                    // The "--" makes git read relPath as a path even if it begins with '-'.
                    val add = GitCli.git(sub.parent.root.path, arrayOf("add", "--", sub.relPath), 60_000)
                    (add.stdout + add.stderr).trim().takeIf { it.isNotEmpty() }?.let(log)
                    if (add.exitCode != 0) { log("   ✗ add falló (exit ${add.exitCode})."); return }

                    log("   ✓ ${sub.relPath} apunta a $tag; puntero en staging en ${sub.parent.root.name}.")
                    log("     Falta commitear el superproyecto (${sub.parent.root.name}).")

                    // The repository service refreshes only on full success. Each failure path
                    // returns earlier and leaves views as they were.
                    ApplicationManager.getApplication().invokeLater {
                        if (!project.isDisposed) project.getService(OkoGitRepoService::class.java)?.refreshAsync()
                    }
                }
            }
        )
    }
}
