package com.torlavan.okogit.toolwindow

import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.ui.DoubleClickListener
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.util.GitCli
import git4idea.repo.GitRepository
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ListSelectionModel

class RepoHistoryPanel(
  private val project: Project,
  private val repo: GitRepository,
  private val isParent: Boolean,
) : Disposable {

  /**
   * May be null. Then the refresh in afterStashOp is skipped.
   */
  private val service: OkoGitRepoService? = project.getService(OkoGitRepoService::class.java)
  private val worktreeList = JBList<WorktreeEntry>()

  /**
   * Pooled-thread work queues callbacks onto the EDT that check this flag, so results arriving
   * after dispose never touch the list models.
   */
  @Volatile
  private var disposed = false

  private fun addWorktree() {
    val branch = Messages.showInputDialog(
      project, "Rama para el nuevo worktree (existente, o nueva si no existe):",
      "OkoGit: añadir worktree", null
    )?.trim()
    if (branch.isNullOrEmpty()) return
    // parentFile is null when the root is a filesystem root; then the root itself is the base
    // folder.
    val parent = File(repo.root.path).parentFile?.path ?: repo.root.path
    // The slash is replaced so the branch name does not create nested folders. For example, root
    // /work/app and branch feature/x give /work/app-feature-x.
    val defaultPath = "$parent/${File(repo.root.path).name}-${branch.replace('/', '-')}"
    val path = Messages.showInputDialog(
      project, "Carpeta del nuevo worktree:", "OkoGit: añadir worktree",
      null, defaultPath, null
    )?.trim()
    if (path.isNullOrEmpty()) return

    ApplicationManager.getApplication().executeOnPooledThread {
      // Exit 0 only when a local branch with this name exists. Remote-only names fall through to
      // -b, which creates a new branch from HEAD.
      val exists = GitCli.git(repo.root.path, "rev-parse", "--verify", "--quiet", "refs/heads/$branch", timeoutMs = 15_000).exitCode == 0
      val args = if (exists) listOf("worktree", "add", path, branch)
      else listOf("worktree", "add", "-b", branch, path)
      log("── $ git " + args.joinToString(" "))
      val out = GitCli.git(repo.root.path, *args.toTypedArray(), timeoutMs = 120_000)
      val msg = (out.stdout + out.stderr).trim()
      if (msg.isNotEmpty()) log(msg)
      if (out.exitCode == 0) {
        // Si estamos en el padre, el worktree tiene los mismos submódulos: vuelve a clonarlos.
        if (isParent) {
          log("$ git -C $path submodule update --init --recursive")
          // Runs inside the new worktree, not the repo root. The long timeout covers recursive
          // clones. A failure here is only logged; the summary line below still reports success.
          val sub = GitCli.git(path, "submodule", "update", "--init", "--recursive", timeoutMs = 600_000)
          val s = (sub.stdout + sub.stderr).trim()
          if (s.isNotEmpty()) log(s)
        }
      }
      // Reports only the outcome of worktree add, not the submodule step.
      log(if (out.exitCode == 0) "   ✓ worktree creado en $path" else "   ✗ exit ${out.exitCode}")
      ApplicationManager.getApplication().invokeLater {
        if (!disposed) reloadWorktrees()
      }
    }
  }

  private fun openWorktree() {
    val e = worktreeList.selectedValue
    if (e == null) {
      log("Selecciona un worktree de la lista."); return
    }
    ProjectUtil.openOrImport(e.path, project, true)
  }

  private fun removeWorktree() {
    val e = worktreeList.selectedValue
    if (e == null) {
      log("Selecciona un worktree de la lista."); return
    }
    // git refuses to remove the main worktree, so this is rejected before any dialog.
    if (e.isMain) {
      log("No se puede eliminar el worktree principal del repo."); return
    }
    val ok = Messages.showYesNoDialog(
      project,
      "¿Eliminar el worktree?\n\n${e.branch}\n${e.path}",
      "OkoGit: eliminar worktree", "Eliminar", "Cancelar", Messages.getWarningIcon()
    ) == Messages.YES
    if (!ok) return
    ApplicationManager.getApplication().executeOnPooledThread {
      log("── $ git worktree remove ${e.path}")
      // Without --force, git refuses a worktree with local changes; line 103 hints at this.
      val out = GitCli.git(repo.root.path, "worktree", "remove", e.path, timeoutMs = 60_000)
      val msg = (out.stdout + out.stderr).trim()
      if (msg.isNotEmpty()) log(msg)
      if (out.exitCode != 0) log("   ✗ no se pudo eliminar (¿cambios sin guardar en el worktree? usa git worktree remove --force si procede)")
      ApplicationManager.getApplication().invokeLater {
        if (!disposed) reloadWorktrees()
      }
    }
  }

  private fun pruneWorktrees() {
    ApplicationManager.getApplication().executeOnPooledThread {
      log("── $ git worktree prune")
      val out = GitCli.git(repo.root.path, "worktree", "prune", timeoutMs = 30_000)
      val msg = (out.stdout + out.stderr).trim()
      if (msg.isNotEmpty()) log(msg)
      log(if (out.exitCode == 0) "   ✓ worktrees podados" else "   ✗ exit ${out.exitCode}")
      ApplicationManager.getApplication().invokeLater {
        if (!disposed) reloadWorktrees()
      }
    }
  }

  // ───────────────────────── Stash ─────────────────────────

  private val stashModel = DefaultListModel<StashEntry>()
  private val stashList = JBList(stashModel).apply {
    selectionMode = ListSelectionModel.SINGLE_SELECTION
    cellRenderer = SimpleListCellRenderer.create<StashEntry> { lbl, v, _ ->
      lbl.text = v?.toString() ?: ""
    }
  }

  private fun buildStashPanel(): JComponent {
    // Returns true, consuming the event, only when a stash is selected.
    object : DoubleClickListener() {
      override fun onDoubleClick(event: MouseEvent) =
        if (stashList.selectedValue != null) {
          showStashDiff()
          true
        } else false
    }.installOn(stashList)

    val bar = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply {
      add(JButton("Crear stash…").apply {
        toolTipText = "<html><b>git stash push</b><br>Guarda los cambios sin commitear y deja limpio el working copy. Opcionalmente con mensaje e incluyendo ficheros no rastreados.</html>"
        addActionListener { createStash() }
      })
      add(JButton("Aplicar").apply {
        toolTipText = "<html><b>git stash apply</b><br>Aplica el stash seleccionado <b>sin</b> quitarlo de la pila.</html>"
        addActionListener { applyStash(pop = false) }
      })
      add(JButton("Pop").apply {
        toolTipText = "<html><b>git stash pop</b><br>Aplica el stash seleccionado y lo <b>quita</b> de la pila.</html>"
        addActionListener { applyStash(pop = true) }
      })
      add(JButton("Soltar").apply {
        toolTipText = "<html><b>git stash drop</b><br>Descarta el stash seleccionado (no se puede deshacer).</html>"
        addActionListener { dropStash() }
      })
      add(JButton("Ver diff").apply {
        toolTipText = "<html><b>git stash show -p</b><br>Muestra el contenido del stash en la salida.</html>"
        addActionListener { showStashDiff() }
      })
      add(JButton("Refrescar").apply {
        toolTipText = "Vuelve a listar los stashes de este repo."
        addActionListener { reloadStashes() }
      })
    }
    return JPanel(BorderLayout()).apply {
      add(bar, BorderLayout.NORTH)
      add(JBScrollPane(stashList), BorderLayout.CENTER)
    }
  }

  private fun reloadStashes() {
    ApplicationManager.getApplication().executeOnPooledThread {
      // %gd is the reflog selector (stash@{n}) and %gs the subject, separated by a tab. Any git
      // failure yields an empty list, which clears the view.
      val res = GitCli.git(repo.root.path, "stash", "list", "--format=%gd%x09%gs", timeoutMs = 30_000)
      val entries = if (res.exitCode == 0) res.stdout.lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .map { line ->
          val parts = line.split('\t', limit = 2)
          // The split limit of 2 keeps tabs inside the message. A line without a tab gets an empty
          // message.
          StashEntry(parts.getOrElse(0) { "" }, parts.getOrElse(1) { "" })
        }.toList()
      else emptyList()
      ApplicationManager.getApplication().invokeLater {
        if (disposed) return@invokeLater
        stashModel.clear()
        entries.forEach { stashModel.addElement(it) }
      }
    }
  }

  private fun createStash() {
    // Null means the dialog was cancelled and nothing is stashed. An empty string continues and
    // lets git write its default message.
    val msg = Messages.showInputDialog(
      project, "Mensaje del stash (opcional; vacío = mensaje automático):",
      "OkoGit: crear stash", null
    ) ?: return
    // Any answer other than YES, including closing the dialog, stashes tracked files only.
    val withUntracked = Messages.showYesNoDialog(
      project, "¿Incluir también los ficheros no rastreados (nuevos)?",
      "OkoGit: crear stash", "Incluir no rastreados", "Solo rastreados", null
    ) == Messages.YES

    ApplicationManager.getApplication().executeOnPooledThread {
      val args = mutableListOf("stash", "push")
      if (withUntracked) args += "-u"
      // -m is passed only for a non-blank message, so whitespace alone gets git's default message.
      if (msg.isNotBlank()) {
        args += "-m"; args += msg
      }
      log("── $ git " + args.joinToString(" "))
      val out = GitCli.git(repo.root.path, *args.toTypedArray(), timeoutMs = 60_000)
      val text = (out.stdout + out.stderr).trim()
      if (text.isNotEmpty()) log(text)
      afterStashOp()
    }
  }

  private fun applyStash(pop: Boolean) {
    val e = stashList.selectedValue
    if (e == null) {
      log("Selecciona un stash de la lista."); return
    }
    val verb = if (pop) "pop" else "apply"
    ApplicationManager.getApplication().executeOnPooledThread {
      log("── $ git stash $verb ${e.ref}")
      // e.ref is the stash@{n} index captured at the last reload. It addresses whatever stash
      // holds that position when git runs.
      val out = GitCli.git(repo.root.path, "stash", verb, e.ref, timeoutMs = 60_000)
      val text = (out.stdout + out.stderr).trim()
      if (text.isNotEmpty()) log(text)
      afterStashOp()
    }
  }

  private fun dropStash() {
    val e = stashList.selectedValue
    if (e == null) {
      log("Selecciona un stash de la lista."); return
    }
    val ok = Messages.showYesNoDialog(
      project,
      "¿Descartar definitivamente el stash?\n\n${e.ref}  ${e.message}",
      "OkoGit: soltar stash", "Soltar", "Cancelar", Messages.getWarningIcon()
    ) == Messages.YES
    if (!ok) return
    ApplicationManager.getApplication().executeOnPooledThread {
      log("── $ git stash drop ${e.ref}")
      val out = GitCli.git(repo.root.path, "stash", "drop", e.ref, timeoutMs = 30_000)
      val text = (out.stdout + out.stderr).trim()
      if (text.isNotEmpty()) log(text)
      afterStashOp()
    }
  }

  private fun showStashDiff() {
    val e = stashList.selectedValue
    if (e == null) {
      log("Selecciona un stash de la lista."); return
    }
    ApplicationManager.getApplication().executeOnPooledThread {
      log("── $ git stash show -p ${e.ref}")
      val out = GitCli.git(repo.root.path, "stash", "show", "-p", e.ref, timeoutMs = 60_000)
      // stderr is shown only when stdout is blank, so an error still reaches the log while a
      // normal diff is shown alone.
      val text = (out.stdout.ifBlank { out.stderr }).trim()
      if (text.isNotEmpty()) log(text)
    }
  }

  /**
   * Stash operations change both the stash list and the working copy, so all views are refreshed.
   * This runs on the EDT and is skipped after dispose.
   */
  private fun afterStashOp() {
    ApplicationManager.getApplication().invokeLater {
      if (disposed) return@invokeLater
      reloadStashes()
      service?.refreshAsync()
      reload()
    }
  }

}
