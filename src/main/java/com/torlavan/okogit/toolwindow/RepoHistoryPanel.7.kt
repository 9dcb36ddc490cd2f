package com.torlavan.okogit.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.ui.DoubleClickListener
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.torlavan.okogit.git.SubmodulePointer
import com.torlavan.okogit.settings.OkoGitBehaviorConfigurable
import com.torlavan.okogit.settings.OkoGitProjectSettings
import com.torlavan.okogit.settings.RepoRole
import com.torlavan.okogit.settings.inRepoTab
import com.torlavan.okogit.util.GitCli
import git4idea.repo.GitRepository
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.MouseEvent
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Content of a repository tab in the Git tool window: its history, tags, scripts and worktrees.
 * [isTopLevel] indicates the root repository (project root).
 */
class RepoHistoryPanel(
    private val project: Project,
    private val repo: GitRepository,
    private val isTopLevel: Boolean,
    /** true in the leader tab: its scripts are filtered with the LEADER role. */
    private val isLeader: Boolean = false,
) : Disposable {

    private val service = ensureService(project, repo)
    private val worktreeModel = DefaultListModel<WorktreeEntry>()
    private val worktreeList = JBList(worktreeModel)
    private val scriptsRow = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2))
    @Volatile private var selectedHash: String? = null
    /**
     * Set on dispose and checked in every invokeLater callback, so late results are dropped once
     * the tab is closed.
     */
    @Volatile private var disposed = false

    /** Pin only THIS submodule's pointer in the superproject with a commit, asking for its message
     *  (a suggested one is offered). Requires this panel to be a submodule. */
    private fun pinPointer() {
        // The pointer lookup runs off the EDT; only the dialog and logging come back to it.
        ApplicationManager.getApplication().executeOnPooledThread {
            val info = SubmodulePointer.info(repo.root.path)
            ApplicationManager.getApplication().invokeLater {
                // The tab may have been closed while the lookup ran.
                if (disposed) return@invokeLater
                if (info == null) {
                    log("«${repo.root.name}» no es un submódulo: no hay superproyecto donde fijar su puntero.")
                    return@invokeLater
                }
                // Nothing to commit when the superproject already records this submodule's commit.
                if (info.aligned) {
                    log("El puntero de ${info.rel} ya está alineado en el superproyecto (${info.describe}).")
                    return@invokeLater
                }
                val msg = Messages.showInputDialog(project,
                    "Commit en el superproyecto que fija ${info.rel} en ${info.describe}:",
                    "OkoGit: fijar puntero del submódulo",
                    null, SubmodulePointer.suggestedMessage(info), null)?.trim()
                // Cancel (null) and a blank message both abort without committing.
                if (msg.isNullOrEmpty()) return@invokeLater
                ApplicationManager.getApplication().executeOnPooledThread {
                    SubmodulePointer.pin(info, msg) { line ->
                        ApplicationManager.getApplication().invokeLater { if (!disposed) log(line) }
                    }
                    // The refresh runs after pin returns, so the reloaded history includes the new
                    // commit.
                    ApplicationManager.getApplication().invokeLater {
                        if (!disposed) { service?.refreshAsync(); reload() }
                    }
                }
            }
        }
    }

    /** Create a tag (git tag) on HEAD. First asks for the name, then offers optional annotation. */
    private fun createTag() {
        val name = Messages.showInputDialog(project, "Nombre del nuevo tag (sobre HEAD):",
            "OkoGit: crear tag", null)?.trim()
        if (name.isNullOrEmpty()) return
        // Cancelling this dialog gives null, which is treated like an empty message and produces a
        // lightweight tag.
        val message = Messages.showInputDialog(project, "Mensaje del tag (vacío = tag ligero):",
            "OkoGit: crear tag", null)?.trim()
        ApplicationManager.getApplication().executeOnPooledThread {
            // Each value is a separate argument, so a name or message with spaces reaches git as
            // one argument.
            val args = if (message.isNullOrEmpty()) listOf("tag", name) else listOf("tag", "-a", name, "-m", message)
            log("── $ git ${args.joinToString(" ")}")
            val out = GitCli.git(repo.root.path, *args.toTypedArray(), timeoutMs = 30_000)
            val txt = (out.stdout + out.stderr).trim()
            if (txt.isNotEmpty()) log(txt)
            log(if (out.exitCode == 0) "   ✓ tag '$name' creado" else "   ✗ exit ${out.exitCode}")
            ApplicationManager.getApplication().invokeLater { if (!disposed) { service.refreshAsync(); reload() } }
        }
    }

    /** TAG: create a tag in THIS repo on the commit selected in its history. Only makes sense when a
     *  history commit is selected. */
    private fun createTagOnSelected() {
        // The hash is read once, so a selection change during the dialogs does not move the tag.
        val hash = selectedHash ?: return
        val name = Messages.showInputDialog(project, "Nombre del nuevo tag (sobre $hash):",
            "OkoGit: crear tag", null)?.trim()
        if (name.isNullOrEmpty()) return
        val message = Messages.showInputDialog(project, "Mensaje del tag (vacío = tag ligero):",
            "OkoGit: crear tag", null)?.trim()
        ApplicationManager.getApplication().executeOnPooledThread {
            // The hash goes last, so git tags that commit instead of HEAD.
            val args = if (message.isNullOrEmpty()) listOf("tag", name, hash)
                       else listOf("tag", "-a", name, "-m", message, hash)
            log("── $ git ${args.joinToString(" ")}")
            val out = GitCli.git(repo.root.path, *args.toTypedArray(), timeoutMs = 30_000)
            val txt = (out.stdout + out.stderr).trim()
            if (txt.isNotEmpty()) log(txt)
            log(if (out.exitCode == 0) "   ✓ tag '$name' creado sobre $hash" else "   ✗ exit ${out.exitCode}")
            ApplicationManager.getApplication().invokeLater { if (!disposed) { service.refreshAsync(); reload() } }
        }
    }

    /** Rebuild this repo's script/actions row; also called again after closing the "Comportamiento" settings. */
    private fun rebuildRepoScripts() {
        // The row is cleared first because this runs again after the settings dialog closes;
        // otherwise buttons would be duplicated.
        scriptsRow.removeAll()
        val st = OkoGitProjectSettings.getInstance(project)
        // A path outside the project settings' base becomes "", which is then matched by
        // appliesTo.
        val rel = st.relativize(repo.root.path) ?: ""
        // Top-level takes precedence, so a top-level tab always uses SUPER even if isLeader is
        // set.
        val role = if (isTopLevel) RepoRole.SUPER else if (isLeader) RepoRole.LEADER else RepoRole.CHILD
        val defs = OkoGitProjectSettings.getInstance(project).commands
            .filter { it.visibility.inRepoTab() && it.appliesTo(rel, role) }
        if (defs.isEmpty()) scriptsRow.add(JLabel("(ninguno de repo)"))
        else defs.forEach { def ->
            val btn = JButton(def.name)
            btn.toolTipText = def.command
            applyScriptColor(btn, def)
            btn.addActionListener {
                com.torlavan.okogit.git.UserCommandRunner.run(project, def, listOf(repo)) { m ->
                    ApplicationManager.getApplication().invokeLater { if (!disposed) log(m) }
                }
            }
            scriptsRow.add(btn)
        }
        // Jump straight to "Comportamiento" (NOT the whole Settings tree) to edit the scripts.
        val cfgBtn = JButton(com.intellij.icons.AllIcons.General.Settings)
        cfgBtn.toolTipText = "Abre «Comportamiento» (OkoGit) para gestionar los scripts/acciones."
        cfgBtn.addActionListener {
            // The settings dialog is modal, so the rebuild below runs after it closes and picks up
            // edited scripts.
            ShowSettingsUtil.getInstance().showSettingsDialog(project, OkoGitBehaviorConfigurable::class.java)
            rebuildRepoScripts()
        }
        scriptsRow.add(cfgBtn)
        scriptsRow.revalidate(); scriptsRow.repaint()
    }

    private fun buildWorktreePanel(): JComponent {
        object : DoubleClickListener() {
            override fun onDoubleClick(e: MouseEvent): Boolean {
                // Returning false leaves a double-click on empty space unhandled.
                if (worktreeList.selectedValue == null) return false
                openWorktree()
                return true
            }
        }.installOn(worktreeList)

        val bar = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2))
        JButton("Añadir worktree…").apply {
            toolTipText = "<html><b>git worktree add</b><br>Crea una nueva carpeta de trabajo enlazada a este repo con una rama distinta (existente o nueva). En superproyectos, puebla también sus submódulos.</html>"
            addActionListener { addWorktree() }
        }.also(bar::add)
        JButton("Abrir en ventana nueva").apply {
            toolTipText = "Abre la carpeta del worktree seleccionado como proyecto en una ventana nueva del IDE."
            addActionListener { openWorktree() }
        }.also(bar::add)
        JButton("Eliminar").apply {
            toolTipText = "<html><b>git worktree remove</b><br>Elimina el worktree seleccionado (no el principal).</html>"
            addActionListener { removeWorktree() }
        }.also(bar::add)
        JButton("Podar").apply {
            toolTipText = "<html><b>git worktree prune</b><br>Limpia referencias a worktrees cuya carpeta ya no existe.</html>"
            addActionListener { pruneWorktrees() }
        }.also(bar::add)
        JButton("Refrescar").apply {
            toolTipText = "Vuelve a listar los worktrees de este repo."
            addActionListener { reloadWorktrees() }
        }.also(bar::add)

        return JPanel(BorderLayout()).apply {
            add(bar, BorderLayout.NORTH)
            add(JBScrollPane(worktreeList), BorderLayout.CENTER)
        }
    }

    /** Re-read `git worktree list --porcelain` and re-fill the list. Off EDT. */
    private fun reloadWorktrees() {
        ApplicationManager.getApplication().executeOnPooledThread {
            val out = GitCli.git(repo.root.path, "worktree", "list", "--porcelain", timeoutMs = 30_000)
            // A failing git command empties the list rather than keeping stale entries.
            val entries = if (out.exitCode == 0) parseWorktrees(out.stdout) else emptyList()
            ApplicationManager.getApplication().invokeLater {
                if (disposed) return@invokeLater
                // The model is touched only on the EDT, after the off-thread parse.
                worktreeModel.clear()
                entries.forEach(worktreeModel::addElement)
            }
        }
    }

    /** Parse `--porcelain` output: blocks separated by empty line, keys `worktree`/`HEAD`/`branch`/`bare`/`detached`/`locked`.
     *  The entry whose path is this repo's root is the main worktree. */
    private fun parseWorktrees(porcelain: String): List<WorktreeEntry> {
        // Trailing slashes are ignored on both sides, so "/a/repo/" and "/a/repo" mark the same
        // entry as main.
        val mainPath = repo.root.path.trimEnd('/')
        val result = mutableListOf<WorktreeEntry>()
        var path: String? = null
        var branch = "(detached)"
        var locked = false
        // Emits the pending entry, if any, and resets the defaults; calling it with no pending
        // path adds nothing, so repeated blank lines are harmless.
        fun flush() {
            val p = path
            if (p != null) result.add(WorktreeEntry(p, branch, isMain = p.trimEnd('/') == mainPath, locked = locked))
            path = null; branch = "(detached)"; locked = false
        }
        for (raw in porcelain.lineSequence()) {
            val line = raw.trim()
            when {
                // A new "worktree" line closes the previous block even when no blank line came
                // before it.
                line.startsWith("worktree ") -> { flush(); path = line.removePrefix("worktree ").trim() }
                // "branch refs/heads/main" becomes "main"; other ref forms are kept whole.
                line.startsWith("branch ")   -> branch = line.removePrefix("branch ").removePrefix("refs/heads/").trim()
                line == "detached"           -> branch = "(detached)"
                line == "bare"               -> branch = "(bare)"
                // "locked" may be followed by a reason, so both forms count.
                line == "locked" || line.startsWith("locked ") -> locked = true
                line.isEmpty()               -> flush()
            }
        }
        // The last block has no trailing blank line when the output is trimmed, so it is emitted
        // here.
        flush()
        return result
    }
}
