/*
 * Drives the plug-in through the host's real UI on the fixture project. It expands and
 * right-clicks project-tree rows, picks popup and Git menu items, and answers choosers and prompts
 * through Ui. It checks results with git and with the tree's rendered row text. All tests share
 * one Fixture and the lazy teammate clone, so repository state carries over from one test to the
 * next.
 */
package com.torlavan.okogit.actions

import com.intellij.openapi.vfs.VirtualFile
import com.torlavan.okogit.Fixture
import com.torlavan.okogit.Fixture.Companion.git
import com.torlavan.okogit.Ui
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.awt.Window
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTree
import javax.swing.JWindow
import javax.swing.MenuSelectionManager
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The plug-in's actions and project-view decoration, reached through the host's tree and menus. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ActionsTest {
    private val fx = Fixture()
    /**
     * The first JTree in the frame is used as the project view; it is looked up on first use,
     * after the window exists.
     */
    private val tree: JTree by lazy { fx.frame.let { f -> Ui.edt { Ui.all(f).filterIsInstance<JTree>().first() } } }

    @AfterAll fun close() = fx.close()

    /** Expands the tree down to [rel] (relative to the project folder) and returns its path. */
    private fun path(rel: String): TreePath = tree.let { tree -> Ui.edt {
        var p = TreePath(tree.model.root)
        // Each segment is searched by VirtualFile name among the children of the node just
        // expanded; an empty rel stays at the root.
        for (part in rel.split('/').filter { it.isNotEmpty() }) {
            tree.expandPath(p)
            p = p.pathByAddingChild((p.lastPathComponent as DefaultMutableTreeNode).children().toList()
                .first { ((it as DefaultMutableTreeNode).userObject as VirtualFile).name == part })
        }
        tree.scrollPathToVisible(p)
        p
    } }

    /** Right-clicks [rel] in the tree and returns the enabled items of the popup it shows. */
    private fun rightClick(rel: String): List<JMenuItem> {
        val p = path(rel)
        return Ui.edt {
            val r = tree.getPathBounds(p)!!
            // A synthetic right-button press with the popup-trigger flag, 5 px inside the row,
            // opens the context menu, which is then read as the first element of the menu
            // selection path.
            tree.dispatchEvent(MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3))
            val menu = MenuSelectionManager.defaultManager().selectedPath.first() as JPopupMenu
            menu.components.filterIsInstance<JMenuItem>().filter { it.isEnabled }
        }
    }

    /** Clicks the popup item [text] of [rel] as a user would (the menu closes). */
    private fun popupAction(rel: String, text: String) {
        val item = rightClick(rel).first { it.text == text }
        // Runs later rather than through Ui.edt, so the test thread is not held while the action
        // runs and can answer any dialog it opens.
        SwingUtilities.invokeLater { MenuSelectionManager.defaultManager().clearSelectedPath(); item.doClick() }
    }

    /** The row text the tree shows for [rel]. */
    private fun label(rel: String): String {
        val p = path(rel)
        // The renderer's HTML is reduced to plain text by turning &nbsp; into spaces and dropping
        // tags.
        return Ui.edt {
            (tree.cellRenderer.getTreeCellRendererComponent(tree, p.lastPathComponent, false, true, false, tree.getRowForPath(p), false) as JLabel)
                .text.replace("&nbsp;", " ").replace(Regex("<[^>]*>"), "")
        }
    }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // Polls every 100 ms and fails with the given description after 30 s.
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(100) }
    }

    /** The rows a chooser popup shows, as rendered. */
    @Suppress("UNCHECKED_CAST")
    private fun items(d: Window): List<String> = Ui.edt {
        // Rows go through the list's own renderer, so the text is what the chooser displays rather
        // than the model's toString.
        val l = Ui.all(d).filterIsInstance<JList<*>>().first() as JList<Any>
        (0 until l.model.size).map { (l.cellRenderer.getListCellRendererComponent(l, l.model.getElementAt(it), it, false, false) as JLabel).text }
    }

    private fun balloon(text: String) = until("balloon «$text»") {
        // A balloon counts as shown when any showing JWindow holds a label containing the text.
        Ui.edt { Window.getWindows().filterIsInstance<JWindow>().any { w -> w.isShowing && Ui.all(w).any { (it as? JLabel)?.text.orEmpty().contains(text) } } }
    }

    @Test
    fun `Git Flow on a submodule offers what fits and Feature start creates the branch`() {
        val a = File(fx.work, "libs/a")
        popupAction("libs/a", "Git Flow…")
        val menu = Ui.dialog("a: Git Flow")
        assertEquals(listOf("Descargar develop", "Feature: start…", "Release (lite)…", "Re-alinear develop a main", "Hotfix: start…"), items(menu))
        Ui.choose("Descargar develop")
        until("develop local") { runCatching { git(a, "rev-parse", "--verify", "refs/heads/develop") }.isSuccess }
        popupAction("libs/a", "Git Flow…")
        Ui.dialog("a: Git Flow")
        // Choosing runs on another thread so the test thread stays free to answer the name prompt
        // it leads to.
        Thread { Ui.choose("Feature: start…") }.start()
        Ui.answer("Nombre de la feature", "OK", "login")
        until("feature/login checked out") { git(a, "branch", "--show-current") == "feature/login" }
        balloon("Feature start (feature/login): completado.")
    }

    /** A new commit on top of HEAD in [dir], left out of any branch. */
    private fun looseCommit(dir: File, msg: String) = git(dir, "commit-tree", "HEAD^{tree}", "-p", "HEAD", "-m", msg)

    /**
     * The teammate clone is made once, on first use, and shared by the tests that follow.
     */
    private val mate by lazy { fx.teammate() }

    private fun gitMenu(item: String) {
        val menu = fx.frame.jMenuBar.let { bar -> Ui.edt { Ui.all(bar).filterIsInstance<JMenu>().first { it.text == "Git" } } }
        Ui.edt { menu.doClick() }
        val mi = Ui.edt { menu.popupMenu.components.filterIsInstance<JMenuItem>().first { it.text == item } }
        // Clearing the menu selection first closes the open Git menu, as a real click on the item
        // would.
        Ui.edt { MenuSelectionManager.defaultManager().clearSelectedPath(); mi.doClick() }
    }

    @Test
    fun `the switcher checks out a tag detached`() {
        val b = File(fx.work, "libs/b")
        // The tagged commit belongs to no branch, so only the tag reaches it.
        git(b, "tag", "v9", looseCommit(b, "v9"))
        popupAction("libs/b", "Cambiar rama/tag…")
        assertTrue("v9" in items(Ui.dialog("b: cambiar a rama/tag", timeoutMs = 1_000)))
        Ui.choose("v9")
        until("detached at v9") { git(b, "rev-parse", "HEAD") == git(b, "rev-parse", "v9") }
        assertTrue(runCatching { git(b, "symbolic-ref", "-q", "HEAD") }.isFailure)
        until("row shows the tag") { label("libs/b").contains("⎇ ⚑ v9") }
    }

    @Test
    fun `plain folders and files get neither action`() {
        fx.project
        // Waits until a repo root offers exactly these two actions, then expects none on a plain
        // folder or file.
        until("repo actions on libs/a") { rightClick("libs/a").map { it.text } == listOf("Git Flow…", "Cambiar rama/tag…") }
        for (rel in listOf("libs", "libs/a/README.md")) {
            // The previous popup is closed first, since rightClick reads the first menu on the
            // selection path.
            Ui.edt { MenuSelectionManager.defaultManager().clearSelectedPath() }
            assertTrue(rightClick(rel).isEmpty(), rel)
        }
        Ui.edt { MenuSelectionManager.defaultManager().clearSelectedPath() }
    }

    @Test
    fun `Sync submodulos brings a submodule to the recorded pointer`() {
        val mb = File(mate, "libs/b")
        git(mb, "checkout", "-q", "main")
        File(mb, "new.txt").writeText("n\n")
        git(mb, "add", "."); git(mb, "commit", "-q", "-m", "new in b"); git(mb, "push", "-q", "origin", "main")
        // The teammate pushes a commit in b and records the new pointer in the superproject;
        // syncing must move the local b to that commit.
        git(mate, "commit", "-q", "-am", "bump b"); git(mate, "push", "-q", "origin", "main")
        gitMenu("Sync submódulos")
        balloon("Sincronización de submódulos completada.")
        assertEquals(git(mb, "rev-parse", "HEAD"), git(File(fx.work, "libs/b"), "rev-parse", "HEAD"))
    }

    @Test
    fun `Sync submodulos warns when the pull fails and still updates the submodules`() {
        // Origin and the local superproject each get a commit the other lacks, and libs/a is left
        // detached on a stray commit. The sync is expected to warn yet still bring libs/a to the
        // recorded pointer.
        git(mate, "pull", "-q", "--ff-only"); git(mate, "commit", "-q", "--allow-empty", "-m", "theirs"); git(mate, "push", "-q", "origin", "main")
        git(fx.work, "commit", "-q", "--allow-empty", "-m", "ours")
        val a = File(fx.work, "libs/a")
        git(a, "checkout", "-q", "--detach", looseCommit(a, "stray"))
        gitMenu("Sync submódulos")
        balloon("Sincronización terminada con errores")
        assertEquals(git(fx.work, "rev-parse", "HEAD:libs/a"), git(a, "rev-parse", "HEAD"))
        // Drops the local commit so later tests start from the remote superproject.
        git(fx.work, "reset", "-q", "--hard", "origin/main")
    }

    @Test
    fun `the tree shows each repo's branch and ahead-behind, redrawn after a commit and Refrescar`() {
        fx.project
        val a = File(fx.work, "libs/a")
        git(a, "checkout", "-q", "main")
        Ui.tab(fx.frame, "TODOS")
        Ui.click(fx.frame, "Refrescar")
        until("decorated") { label("libs/a").contains("⎇ main  ✓") }
        assertTrue(label("").contains("⌂"))
        val ma = File(mate, "libs/a")
        git(ma, "checkout", "-q", "main"); git(ma, "pull", "-q", "--ff-only")
        git(ma, "commit", "-q", "--allow-empty", "-m", "theirs"); git(ma, "push", "-q", "origin", "main")
        // One commit on each side gives the expected ↑1 ↓1 after Refrescar.
        git(a, "commit", "-q", "--allow-empty", "-m", "ours")
        Ui.click(fx.frame, "Refrescar")
        until("↑1 ↓1 on libs/a") { label("libs/a").contains("⎇ main  ↑1  ↓1") }
    }
}
