package com.torlavan.okogit.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.torlavan.okogit.git.CoordinatedBranch
import com.torlavan.okogit.services.RepoStatus
import git4idea.repo.GitRepository
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import kotlin.jvm.internal.Ref

class RepoHistoryPanel(private val project: Project, private val repo: GitRepository) : Disposable {

    private companion object {
        /** Clave asociada a cada índice de columna. */
        val COL_KEYS: Map<Int, String> = emptyMap()
    }

    private data class StashEntry(val ref: String, val message: String)
    /** Una entrada de worktree; [isMain] marca la ruta principal del repo. */
    private data class WorktreeEntry(val path: String, val branch: String, val isMain: Boolean, val locked: Boolean)

    private fun addRefMenuItem(menu: JPopupMenu, text: String, action: () -> Unit) {
        menu.add(JMenuItem(text).apply { addActionListener { action() } })
    }

    /** Cierra la entrada de worktree acumulada (si la hay) y reinicia el estado para la siguiente. */
    private fun flushWorktree(
        path: Ref.ObjectRef<String?>, result: MutableList<WorktreeEntry>,
        branch: Ref.ObjectRef<String>, mainPath: String, locked: Ref.BooleanRef,
    ) {
        // With no path collected there is no entry to close, so repeated flushes add nothing and
        // leave the state as it is.
        val p = path.element ?: return
        // Trailing slashes are trimmed before comparing, so "/repo/" still counts as the main path
        // "/repo".
        result.add(WorktreeEntry(p, branch.element, p.trimEnd('/') == mainPath, locked.element))
        path.element = null
        // Reset the branch to "(detached)" so that a following entry with no branch line is shown
        // as detached instead of inheriting the previous branch.
        branch.element = "(detached)"
        locked.element = false
    }

    /** Línea `ref<TAB>mensaje` de un stash; sin tabulador el mensaje queda vacío. */
    private fun parseStashLine(line: String): StashEntry {
        // The limit of 2 keeps any later tabs inside the message instead of splitting it again.
        val parts = line.split('\t', limit = 2)
        return StashEntry(parts[0], parts.getOrElse(1) { "" })
    }

    /** Cambia el super/líder y los submódulos a la rama coordinada [name]. */
    private fun onCoordinatedSwitch(subs: List<GitRepository>, name: String?) {
        // A null name throws here, before any repo is switched.
        CoordinatedBranch.switch_(project, repo, subs, name!!) { log(it) }
    }

    /** Pide confirmación y fusiona la rama coordinada [name] en todo el árbol. */
    private fun onCoordinatedMerge(subs: List<GitRepository>, name: String?) {
        val ok = Messages.showYesNoDialog(
            project,
            "Se fusionará «$name» en la rama actual del super/líder y de cada submódulo donde exista, con merge --no-ff (queda commit de merge que conserva la marca de la rama). Los conflictos se resuelven por repo en el IDE.\n\n¿Continuar?",
            "OkoGit: merge coordinado de $name", "Merge --no-ff en el árbol", "Cancelar",
            Messages.getQuestionIcon(),
        )
        // Only an explicit Yes merges. Cancel or closing the dialog leaves every repo untouched.
        if (ok == Messages.YES) {
            CoordinatedBranch.merge(project, repo, subs, name!!) { log(it) }
        }
    }

    /** Borra la rama coordinada [name] tras confirmación. */
    private fun onCoordinatedDelete(subs: List<GitRepository>, name: String?) {
        confirmAndDeleteCoordinated(name!!, subs)
    }

    /** Nodo de rama/tag en el árbol de referencias. */
    private data class RefNode(
        val display: String,        // nombre corto visible (p. ej. feature)
        val checkoutName: String,   // nombre para `git checkout`
        val kind: Kind,
        val current: Boolean,
        val ahead: Int = 0, val behind: Int = 0,
        val hasUpstream: Boolean = false,
        val showStatus: Boolean = false,   // sólo las ramas LOCALES llevan badge ↑↓
    ) { enum class Kind { LOCAL, REMOTE, TAG } }

    /** Pinta las referencias; las ramas locales con estado llevan color y ↑↓. */
    private inner class RefTreeRenderer : ColoredTreeCellRenderer() {
        override fun customizeCellRenderer(
            tree: JTree, value: Any?, selected: Boolean, expanded: Boolean,
            leaf: Boolean, row: Int, hasFocus: Boolean,
        ) {
            // Cells whose value is not a tree node are left empty.
            val node = value as? DefaultMutableTreeNode ?: return
            when (val uo = node.userObject) {
                is RefNode -> {
                    icon = if (uo.kind == RefNode.Kind.TAG) AllIcons.Nodes.Tag else AllIcons.Vcs.Branch
                    // Sólo las LOCALES con estado llevan color + ↑↓; el resto va plano y marca la actual con ●.
                    if (uo.kind == RefNode.Kind.LOCAL && uo.showStatus) {
                        val st = RepoStatus(uo.display, uo.ahead, uo.behind, uo.hasUpstream)
                        val name = (if (uo.current) "● " else "") + uo.display
                        append(name, SimpleTextAttributes(
                            if (uo.current) SimpleTextAttributes.STYLE_BOLD else SimpleTextAttributes.STYLE_PLAIN,
                            RepoStatusUi.color(st)))
                        // The else goes with the inner if. Without an upstream no badge is drawn,
                        // and with one the arrows appear only when the branch is not synced.
                        if (uo.hasUpstream) if (st.synced)
                            append("  ✓", SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, RepoStatusUi.synced))
                        else {
                            // A zero count is omitted, so a branch that is only ahead shows just
                            // ↑.
                            if (uo.ahead > 0) append("  ↑${uo.ahead}", SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, RepoStatusUi.ahead))
                            if (uo.behind > 0) append("  ↓${uo.behind}", SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, RepoStatusUi.behind))
                        }
                    } else if (uo.current) {
                        append("● ${uo.display}", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                    } else {
                        append(uo.display)
                    }
                }
                is String -> if (uo != "root") append(uo, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
            }
        }
    }
}
