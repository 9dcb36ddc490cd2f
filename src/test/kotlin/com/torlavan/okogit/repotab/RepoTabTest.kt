/*
 * Drives the per-repository tabs of the tool window end to end: the commit graph and its Ramas
 * filter, commit detail and diff, the Commit box, the refs tree and its menu, the Git, GitFlow
 * Lite, Coordinados and Scripts boxes, the Stash and Worktree views, and saved layout. Each test
 * prepares repositories with git, opens the project, selects a tab, then clicks buttons and
 * answers dialogs through Ui, polling until git or the UI shows the result. JUnit's default
 * lifecycle gives every test its own instance and Fixture, closed after each test, so the tests do
 * not depend on one another. Each test is limited to 180 s.
 */
package com.torlavan.okogit.repotab

import com.intellij.ui.JBSplitter
import com.intellij.ui.table.JBTable
import com.intellij.ui.treeStructure.Tree
import com.torlavan.okogit.Fixture
import com.torlavan.okogit.Fixture.Companion.git
import com.torlavan.okogit.Ui
import com.torlavan.okogit.git.ChangedFile
import com.torlavan.okogit.git.CommitInfo
import com.torlavan.okogit.settings.CommandScope
import com.torlavan.okogit.settings.CommandVisibility
import com.torlavan.okogit.settings.OkoGitLocalSettings
import com.torlavan.okogit.settings.OkoGitProjectSettings
import com.torlavan.okogit.settings.OkoGitSettings
import com.torlavan.okogit.settings.UserCommand
import com.torlavan.okogit.toolwindow.AnsiOutputPane
import com.torlavan.okogit.toolwindow.GroupBox
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import javax.swing.tree.DefaultMutableTreeNode
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** One fixture per test: each job starts from the program's start on a fresh superproject. */
@Timeout(180)
class RepoTabTest {
    private val fx = Fixture()

    @AfterEach fun close() = fx.close()

    /**
     * Runs inline when already on the EDT, so helpers such as shown work both from test threads
     * and inside another edt block.
     */
    private fun <T> edt(b: () -> T): T = if (SwingUtilities.isEventDispatchThread()) b() else Ui.edt(b)
    /**
     * rel is relative to the super's work tree; "" gives the work tree itself, so g("", ...) runs
     * git in the superproject.
     */
    private fun g(rel: String, vararg a: String) = git(File(fx.work, rel), *a)
    /**
     * The file's content is the commit message plus a newline.
     */
    private fun commit(rel: String, file: String, msg: String) {
        File(File(fx.work, rel), file).writeText(msg + "\n"); g(rel, "add", file); g(rel, "commit", "-q", "-m", msg)
    }

    /** Selects the repo tab of [name] (titles read "<marks> name (n) · branch"). */
    private fun tab(name: String) = edt {
        val t = Ui.all(fx.frame).filterIsInstance<JTabbedPane>().first { t -> (0 until t.tabCount).any { t.getTitleAt(it) == "TODOS" } }
        // The title must hold a space, the escaped name, an optional " (n)" and " · ". For "b", "⚠
        // b (1) · main" and "⚠ b · main" match, but "x lib-b · main" does not, because a space
        // must come right before the name.
        t.selectedIndex = (0 until t.tabCount).first { Regex(" ${Regex.escape(name)}( \\(\\d+\\))? · ").containsMatchIn(t.getTitleAt(it)) }
    }
    /**
     * Keeps only showing components, so widgets of hidden tabs and closed dialogs are ignored.
     */
    private inline fun <reified T> shown(c: Container = fx.frame): List<T> = edt { Ui.all(c).filter { it.isShowing }.filterIsInstance<T>() }
    /**
     * Polls every 100 ms for up to 30 s; exceptions count as false, and the timeout message
     * carries the output pane's text for diagnosis.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!runCatching(cond).getOrDefault(false)) { check(System.currentTimeMillis() < end) { "timeout: $what\n" + output() }; Thread.sleep(100) }
    }
    /**
     * Returns "" when no output pane is showing or more than one is, since singleOrNull then gives
     * null.
     */
    private fun output() = shown<AnsiOutputPane>().singleOrNull()?.text.orEmpty()
    private fun table() = shown<JBTable>().first()
    /**
     * Column 6 holds the CommitInfo object behind each row; the other columns are only displayed.
     */
    private fun commits() = edt { table().let { t -> (0 until t.rowCount).map { t.getValueAt(it, 6) as CommitInfo } } }
    private fun subjects() = commits().map { it.subject }
    /** The group box titled [title] in the shown tab. */
    private fun box(title: String) = shown<GroupBox>().first { b -> b.components.any { (it as? JLabel)?.text == title } }
    /** Clicks [text] on another thread (for buttons that open a modal dialog or a popup), once the last dialog is gone. */
    private fun later(c: Container, text: String) { until("no dialog") { edt { Window.getWindows().none { it is JDialog && it.isShowing } } }; Thread.sleep(500); Thread { Ui.click(c, text) }.start() }
    /**
     * Refrescar sits in the parent of the Commit box, not inside it.
     */
    private fun refresh() = Ui.click(box("Commit").parent, "Refrescar")
    /** Selects the row of [subject] (again while the reloads that follow a change clear it) until the detail shows it. */
    private fun select(subject: String) = repeat(2) { if (it == 1) Thread.sleep(1500); until("detail of $subject") {
        val t = table(); val r = (0 until t.rowCount).first { (t.getValueAt(it, 6) as CommitInfo).subject == subject }
        // Selects only when needed, so a row already selected is not selected again.
        if (t.selectedRow != r) t.setRowSelectionInterval(r, r)
        shown<JTextArea>().any { it.text.contains(subject) }
    } }
    private fun rev(rel: String, rev: String) = g(rel, "rev-parse", rev)
    private fun mouse(c: Component, x: Int, y: Int, clicks: Int, popup: Boolean, id: Int = MouseEvent.MOUSE_CLICKED) = edt {
        // The event is dispatched straight to the component on the EDT as a left button event,
        // with popup marking it as a popup trigger.
        c.dispatchEvent(MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clicks, popup, MouseEvent.BUTTON1))
    }
    /** Selects the ref [display] in the refs tree and sends [clicks] there in one go (a reload may rebuild the tree). */
    private fun onRef(display: String, clicks: Int, popup: Boolean) = edt {
        val tree = shown<Tree>().first()
        // The row is found by its node's user object printed as text containing
        // "(display=<name>,"; first throws while the tree lacks it, which until treats as a retry.
        val row = (0 until tree.rowCount).first { ((tree.getPathForRow(it).lastPathComponent as DefaultMutableTreeNode).userObject).toString().contains("(display=$display,") }
        tree.setSelectionRow(row)
        val b = tree.getRowBounds(row)
        // A popup needs a MOUSE_PRESSED with the trigger flag; plain clicks are sent as
        // MOUSE_CLICKED, a few pixels inside the row bounds.
        mouse(tree, b.x + 5, b.y + 3, clicks, popup, if (popup) MouseEvent.MOUSE_PRESSED else MouseEvent.MOUSE_CLICKED)
        // Returns true so the call can serve directly as an until condition.
        true
    }
    private fun refMenu(display: String, item: String) {
        // Hides any open popup first so the item found next belongs to the menu about to open.
        edt { shown<JPopupMenu>().forEach { it.isVisible = false } }
        onRef(display, 1, true)
        val menuItem = shown<JMenuItem>().first { it.text == item }
        // The item is clicked on its own thread because many items open a confirmation or an input
        // dialog.
        Thread { edt { menuItem.doClick() } }.start()
    }
    /** Selects the commit [subject] and clicks [button] of the Commit box in one go, on another thread (it may open a dialog). */
    private fun onCommit(subject: String, button: String) = Thread { edt {
        val t = table(); val r = (0 until t.rowCount).first { (t.getValueAt(it, 6) as CommitInfo).subject == subject }
        // Clears the selection before selecting the row again, then clicks the named button in the
        // Commit box, all in one EDT pass so a reload cannot step in between.
        t.clearSelection(); t.setRowSelectionInterval(r, r); Ui.all(box("Commit")).filterIsInstance<AbstractButton>().first { it.text == button }.doClick()
    } }.start()
    /** Waits until the program has re-read [rels]: on [branch], with [also] among their branches. */
    private fun seen(rels: List<String>, branch: String, also: String) = until("seen $branch") {
        // Reads the program's own repository model through fx.repo rather than git, so it waits
        // until the program has noticed checkouts made behind its back.
        rels.all { r -> fx.repo(r).let { it.currentBranch?.name == branch && it.branches.localBranches.any { b -> b.name == also } } }
    }
    /** Clicks [button] of the Coordinados box and chooses [item] in its popup (on another thread: a confirmation may follow). */
    private fun coordinated(button: String, item: String) { later(box("Coordinados"), button); Ui.dialog(item); Thread { Ui.choose(item) }.start() }
    /** Selects row [i] of the list and clicks [button] in one go, on another thread (it may open a dialog). */
    private fun onRow(list: () -> JList<*>, i: Int, button: String) = Thread { edt {
        // The button is looked up among every showing button of the frame, not only those near the
        // list.
        list().selectedIndex = i; Ui.all(fx.frame).filterIsInstance<AbstractButton>().first { it.isShowing && it.text == button }.doClick()
    } }.start()
    /**
     * Runs the root pane's Escape action directly, closing the dialog as the key would.
     */
    private fun escape(d: JDialog) = edt { d.rootPane.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)).actionPerformed(null) }

    @Test
    fun `graph shows commits, tags and chips, Ramas picks branches per repo, the limit applies`() {
        // v0.1 tags the g1 commit on main.
        commit("libs/a", "g1.txt", "g1 en main"); g("libs/a", "tag", "v0.1")
        // g2 exists only on feature/g; going back to main keeps it out of the first graph.
        g("libs/a", "checkout", "-q", "-b", "feature/g"); commit("libs/a", "g2.txt", "g2 en feature"); g("libs/a", "checkout", "-q", "main")
        // fx.project is read only for its side effect, before the tab is looked up.
        fx.project; tab("a"); refresh()
        until("graph of main") { subjects() == listOf("g1 en main", "init a") }
        val top = commits()[0]
        // The message prints the whole commit when a check fails.
        assertTrue(top.hasTag && top.refs.contains("HEAD -> refs/heads/main") && top.author.isNotBlank() && top.date.isNotBlank(), top.toString())
        // Ramas…: mark feature/g
        Ui.click(fx.frame, "Ramas\u2026")
        val d = Ui.dialog("Mostrar ramas")
        // The list's model holds JCheckBox elements, so feature/g is ticked in the model directly.
        edt { shown<JList<*>>(d).first().model.let { m -> (0 until m.size).map { m.getElementAt(it) as JCheckBox }.first { it.text == "feature/g" }.isSelected = true } }
        // Closing the dialog is what applies the new choice, as the wait that follows shows.
        escape(d)
        until("feature in graph") { subjects() == listOf("g2 en feature", "g1 en main", "init a") }
        // The button label gains the number of branches picked, here 1.
        assertEquals("Ramas\u2026 (1)", shown<javax.swing.JButton>().first { it.text.startsWith("Ramas") }.text)
        // all branches, kept for this repo
        Ui.click(fx.frame, "Ramas\u2026 (1)")
        val d2 = Ui.dialog("Mostrar ramas")
        edt { shown<JCheckBox>(d2).first { it.text == "Todas las ramas" }.doClick() }
        escape(d2)
        // The Todas las ramas choice is stored per repo under "graph.all.libs/a" as 1.
        until("all") { subjects().size == 3 && OkoGitLocalSettings.getInstance(fx.project).uiInt("graph.all.libs/a") == 1 }
        OkoGitSettings.instance.graphCommitLimit = 2
        // With the limit at 2, the 3-commit graph shows 2 rows; finally puts 50 back.
        try { refresh(); until("limit") { subjects().size == 2 } } finally { OkoGitSettings.instance.graphCommitLimit = 50 }
    }

    @Test
    fun `selecting a commit shows body and files, double-click opens the file diff against the parent`() {
        // README.md gains a line and n.txt is new, so the commit touches two files.
        File(fx.work, "libs/b/README.md").writeText("b\nmás\n"); File(fx.work, "libs/b/n.txt").writeText("n\n")
        g("libs/b", "add", "."); g("libs/b", "commit", "-q", "-m", "cambia b", "-m", "cuerpo del commit")
        fx.project; tab("b"); refresh()
        until("graph") { subjects().firstOrNull() == "cambia b" }
        select("cambia b")
        // The files list is recognised by its 2 entries of type ChangedFile.
        until("files") { shown<JTextArea>().any { it.text.contains("cuerpo del commit") } && shown<JList<*>>().any { it.model.size == 2 && it.model.getElementAt(0) is ChangedFile } }
        val files = shown<JList<*>>().first { it.model.size == 2 && it.model.getElementAt(0) is ChangedFile }
        assertEquals(listOf("README.md", "n.txt"), (0 until files.model.size).map { (files.model.getElementAt(it) as ChangedFile).path })
        edt { files.selectedIndex = 0 }
        // The double-click runs on its own thread because it opens a modal diff dialog titled with
        // the file name.
        Thread { mouse(files, 5, 5, 2, false) }.start()
        val diff = Ui.dialog("README.md")
        // The diff shows the parent's text "b\n" and then the commit's "b\nmás\n".
        assertEquals(listOf("b\n", "b\nmás\n"), edt { Ui.all(diff).filterIsInstance<JTextComponent>().map { it.text } })
        edt { diff.dispose() }
    }

    @Test
    fun `commit box checks out, branches and tags the selected commit`() {
        // After these two commits "c3 uno" is main~1 and "c3 dos" is main.
        commit("libs/b", "c3a.txt", "c3 uno"); commit("libs/b", "c3b.txt", "c3 dos")
        fx.project; tab("b"); refresh()
        until("graph") { "c3 uno" in subjects() }
        // Crear rama checks out a new branch at the selected commit, so HEAD becomes main~1.
        onCommit("c3 uno", "Crear rama\u2026"); Ui.answer("Nombre de la nueva rama", "OK", "rama-c3")
        until("branch") { g("libs/b", "branch", "--show-current") == "rama-c3" }
        assertEquals(rev("libs/b", "main~1"), rev("libs/b", "HEAD"))
        // a name already taken: git refuses and says so
        until("graph") { "c3 uno" in subjects() }
        onCommit("c3 uno", "Crear rama\u2026"); Ui.answer("Nombre de la nueva rama", "OK", "rama-c3")
        // Reusing rama-c3 makes git refuse, and the error dialog is dismissed with OK.
        Ui.answer("already exists", "OK")
        // An empty tag message is given for t-c3.
        onCommit("c3 dos", "Nuevo tag\u2026"); Ui.answer("Nombre del nuevo tag", "OK", "t-c3"); Ui.answer("Mensaje del tag", "OK", "")
        // rev-parse fails until the tag exists, hence runCatching. It equals the commit hash, as
        // rev-parse gives for a lightweight tag, whereas an annotated tag resolves to its tag
        // object.
        until("tag") { runCatching { rev("libs/b", "t-c3") }.getOrNull() == rev("libs/b", "main") }
        until("graph") { "c3 dos" in subjects() }
        onCommit("c3 dos", "Checkout")
        // Checkout of a commit leaves HEAD detached, which porcelain status prints as "## HEAD (no
        // branch)".
        until("detached") { g("libs/b", "status", "-b", "--porcelain").startsWith("## HEAD (no branch)") }
        assertEquals(rev("libs/b", "main"), rev("libs/b", "HEAD"))
    }

    @Test
    fun `refs tree checks out on double-click and its menu works on remote refs`() {
        val b = "libs/b"
        // r1 is pushed on feature/r.
        g(b, "checkout", "-q", "-b", "feature/r", "origin/main"); commit(b, "r1.txt", "r1"); g(b, "push", "-q", "origin", "feature/r")
        // The local reset leaves r1 only on origin; base-r is then checked out at origin/main, and
        // starting from a remote-tracking branch also gives it that upstream.
        g(b, "reset", "-q", "--hard", "HEAD~1"); g(b, "checkout", "-q", "-B", "base-r", "origin/main")
        fx.project; tab("b"); refresh()
        until("tree") { onRef("origin/feature/r", 1, false) == true }
        // Merging with --no-ff adds the merge commit on top of r1.
        refMenu("origin/feature/r", "Merge en la rama actual\u2026"); Ui.answer("«origin/feature/r» en «base-r»", "Merge --no-ff")
        until("merged") { File(fx.work, "$b/r1.txt").exists() }
        // The header counts r1 plus the merge commit: 2 ahead of origin/main.
        until("header ↑2") { shown<JLabel>().any { it.text == "b  ↑2" } }
        // The new local branch is created at origin/feature/r and checked out.
        refMenu("origin/feature/r", "Crear rama local desde «origin/feature/r»\u2026"); Ui.answer("se crea desde «origin/feature/r»", "OK", "desde-r")
        until("created") { g(b, "branch", "--show-current") == "desde-r" }
        assertEquals(rev(b, "origin/feature/r"), rev(b, "desde-r"))
        refMenu("origin/feature/r", "Borrar rama remota\u2026"); Ui.answer("rama REMOTA «origin/feature/r»", "Borrar en remoto")
        until("deleted on origin") { g(b, "ls-remote", "origin", "feature/r").isEmpty() }
        // A double-click on a remote ref leaves a local develop that tracks origin/develop.
        refresh(); until("tree") { onRef("origin/develop", 2, false) == true }
        until("tracking develop") { g(b, "rev-parse", "--abbrev-ref", "develop@{upstream}") == "origin/develop" }
        refresh(); until("local base-r") { onRef("base-r", 1, false) == true }
        refMenu("base-r", "Renombrar\u2026"); Ui.answer("Nuevo nombre para «base-r»", "OK", "base-s")
        until("renamed") { g(b, "branch", "--list", "base-s").isNotEmpty() }
    }

    @Test
    fun `Git box runs fetch, pull, push, status, commit, tag, pin, switch and merge on this repo`() {
        val a = "libs/a"
        // d1 is pushed to origin/develop through a throwaway branch dv, deleted afterwards so a
        // keeps only main locally.
        g(a, "checkout", "-q", "-b", "dv", "origin/develop"); commit(a, "d1.txt", "d1"); g(a, "push", "-q", "origin", "dv:develop")
        g(a, "checkout", "-q", "main"); g(a, "branch", "-q", "-D", "dv")
        fx.project; tab("a")
        // Every run on this one repo ends with "fin: 1 OK, 0 con error". The pane is cleared after
        // each, so the next wait cannot match the old line.
        for (op in listOf("Fetch", "Pull", "Status")) { Ui.click(box("Git"), op); until(op) { output().contains("fin: 1 OK, 0 con error") }; edt { shown<AnsiOutputPane>().single().text = "" } }
        File(fx.work, "$a/nuevo.txt").writeText("nuevo\n"); g(a, "add", "nuevo.txt")
        // The message is typed into the Commit dialog, which commits the file staged above.
        later(box("Git"), "Commit\u2026"); val d = Ui.dialog("Mensaje del commit"); Ui.type(d, "desde la caja Git"); Ui.click(d, "OK")
        until("commit") { g(a, "log", "-1", "--format=%s") == "desde la caja Git" }
        // ls-remote prints the hash first, so the pushed main starts with a's HEAD.
        Ui.click(box("Git"), "Push"); until("push") { g(a, "ls-remote", "origin", "main").startsWith(rev(a, "HEAD")) }
        // A non-empty message makes an annotated tag, which cat-file reports as "tag".
        later(box("Git"), "Nuevo tag\u2026"); Ui.answer("sobre HEAD", "OK", "v-head"); Ui.answer("Mensaje del tag", "OK", "anotado")
        until("tag") { g(a, "cat-file", "-t", "v-head") == "tag" }
        later(box("Git"), "Fijar puntero\u2026"); Ui.answer("Commit en el superproyecto que fija libs/a", "OK")
        // The pin commit's subject names the tag that sits on a's HEAD.
        until("pinned") { g("", "log", "-1", "--format=%s") == "fija libs/a en v-head" }
        assertEquals(rev(a, "HEAD"), g("", "rev-parse", "HEAD:libs/a"))
        // A second pin finds the pointer already aligned and only reports it.
        Ui.click(box("Git"), "Fijar puntero\u2026"); until("aligned") { output().contains("ya está alineado") }
        // Choosing a tag leaves a on a detached HEAD, so --show-current prints nothing.
        Ui.click(box("Git"), "Cambiar rama/tag"); Ui.choose("v-head")
        until("detached") { g(a, "branch", "--show-current").isEmpty() }
        // Merge on a detached HEAD only warns, and the warning is accepted.
        later(box("Git"), "Merge\u2026"); Ui.answer("detached HEAD", "Aceptar")
        Ui.click(box("Git"), "Cambiar rama/tag"); Ui.choose("main")
        until("main") { g(a, "branch", "--show-current") == "main" }
        // The branch picker is answered on another thread while this one waits for the merge
        // confirmation.
        Ui.click(box("Git"), "Merge\u2026"); Thread { Ui.choose("origin/develop") }.start(); Ui.answer("«origin/develop» en «main»", "Merge --no-ff")
        until("merged") { File(fx.work, "$a/d1.txt").exists() }
    }

    @Test
    fun `Git Flow box offers init, then start, publish, finish and release as they fit`() {
        fx.project; tab("super")
        val flow = { box("GitFlow Lite").let { b -> Ui.all(b).filterIsInstance<javax.swing.JButton>().map { it.text } } }
        // Before init the box offers init alone.
        until("init only") { flow() == listOf("init\u2026") }
        later(box("GitFlow Lite"), "init\u2026")
        val d = Ui.dialog("Rama de producción")
        // A name of only a space is refused and the dialog stays open.
        Ui.type(d, " "); Ui.click(d, "Aceptar"); Thread.sleep(300)
        assertTrue(edt { d.isShowing })
        Ui.type(d, "main"); Ui.click(d, "Aceptar")
        // init writes gitflow.branch.develop and creates the develop branch.
        until("develop") { g("", "config", "gitflow.branch.develop") == "develop" && g("", "branch", "--list", "develop").isNotEmpty() }
        until("flow buttons") { flow() == listOf("Feature: start\u2026", "Release (lite)\u2026", "Hotfix: start\u2026") }
        later(box("GitFlow Lite"), "Feature: start\u2026"); Ui.answer("Nombre de la feature", "OK", "login")
        until("feature") { g("", "branch", "--show-current") == "feature/login" }
        commit("", "login.txt", "login hecho")
        // Refrescar lets the program see the new commit before Publish is offered.
        Ui.click(box("Commit").parent, "Refrescar")
        until("publish") { flow().contains("Publish (feature/login)") }
        Ui.click(box("GitFlow Lite"), "Publish (feature/login)")
        until("published") { g("", "ls-remote", "origin", "feature/login").isNotEmpty() }
        // Finish merges into develop, pushes develop and deletes the remote feature branch.
        later(box("GitFlow Lite"), "Finish (feature/login)"); Ui.answer("Se fusionará 'feature/login' en 'develop'", "Subir develop y borrar remota")
        until("finished") { g("", "branch", "--show-current") == "develop" && g("", "ls-remote", "origin", "feature/login").isEmpty() && File(fx.work, "login.txt").exists() }
        until("no finish on develop") { flow() == listOf("Feature: start\u2026", "Release (lite)\u2026", "Hotfix: start\u2026") }
        later(box("GitFlow Lite"), "Release (lite)\u2026"); Ui.answer("Versión del release", "OK", "1.0")
        Ui.answer("Mensaje del tag", "OK"); Ui.answer("Se hará:", "Publicar")
        // The release pushes tag v1.0, and origin's develop ends at the same commit as
        // origin/main.
        until("released") { g("", "ls-remote", "origin", "refs/tags/v1.0").isNotEmpty() && g("", "ls-remote", "origin", "develop").startsWith(rev("", "origin/main")) }
        later(box("GitFlow Lite"), "Hotfix: start\u2026"); Ui.answer("Versión del hotfix", "OK", "1.0.1")
        // The hotfix branch starts at main.
        until("hotfix") { g("", "branch", "--show-current") == "hotfix/1.0.1" && rev("", "HEAD") == rev("", "main") }
        tab("a")
        // In a, which has no local develop, the box offers to download it, and the download leaves
        // develop tracking origin/develop.
        until("download develop") { flow().contains("Descargar develop") }
        Ui.click(box("GitFlow Lite"), "Descargar develop")
        until("develop tracked") { g("libs/a", "rev-parse", "--abbrev-ref", "develop@{upstream}") == "origin/develop" }
    }

    @Test
    fun `Coordinados creates, switches, merges and deletes a branch across the tree and syncs, pulls and pushes`() {
        fx.project; tab("super")
        val all = listOf("", "libs/a", "libs/b")
        later(box("Coordinados"), "Rama coordinada\u2026"); Ui.answer("Nombre de la rama coordinada", "OK", "exp 1")
        // A name with a space is refused with a message in the output pane.
        until("space refused") { output().contains("no puede contener espacios") }
        later(box("Coordinados"), "Rama coordinada\u2026"); Ui.answer("Nombre de la rama coordinada", "OK", "exp")
        // "exp" is created in the super and in both submodules.
        until("created") { all.all { g(it, "branch", "--show-current") == "exp" } }
        commit("libs/a", "exp.txt", "a en exp")
        // The switch back to main is done with git, so seen waits for the program to notice before
        // the next button.
        all.forEach { g(it, "checkout", "-q", "main") }; seen(all, "main", "exp")
        coordinated("Cambiar rama coordinada\u2026", "exp")
        until("switched") { all.all { g(it, "branch", "--show-current") == "exp" } }
        all.forEach { g(it, "checkout", "-q", "main") }; seen(all, "main", "exp")
        coordinated("Merge coordinado\u2026", "exp"); Ui.answer("Se fusionará «exp»", "Merge --no-ff en el árbol")
        until("merged") { File(fx.work, "libs/a/exp.txt").exists() }
        coordinated("Borrar rama coordinada\u2026", "exp"); Ui.answer("Borrar la rama coordinada «exp»", "Forzar (-D)")
        until("deleted") { all.all { g(it, "branch", "--list", "exp").isEmpty() } }
        Ui.click(box("Coordinados"), "Push coordinado")
        until("push warns") { output().contains("push coordinado OK") }
        // The push warns that a's HEAD differs from its pointer, printing "+" and that HEAD's
        // hash.
        assertTrue(output().contains("HEAD distinto al puntero") && output().contains("+" + rev("libs/a", "HEAD")), output())
        Ui.click(box("Coordinados"), "Sync submódulos")
        // Sync moves the super's pointer for libs/a to a's HEAD.
        until("synced") { output().contains("submódulos sincronizados") && rev("libs/a", "HEAD") == g("", "rev-parse", "HEAD:libs/a") }
        Ui.click(box("Coordinados"), "Pull coordinado")
        until("pulled") { output().contains("pull coordinado OK") }
    }

    @Test
    fun `Scripts shows the repo commands that fit the repo's role, the gear reloads them`() {
        fx.project; tab("a")
        // hola is shown in repo tabs and runs in each selected repo with targetChildren set;
        // solo-panel is for the panel only, so it never appears here.
        OkoGitProjectSettings.getInstance(fx.project).commands = mutableListOf(
            UserCommand("hola", "echo hola-\$(basename \$PWD)", CommandScope.EACH_SELECTED_REPO, visibility = CommandVisibility.REPO, targetChildren = true),
            UserCommand("solo-panel", "true", visibility = CommandVisibility.PANEL))
        // The gear is the Scripts button whose tooltip contains "Comportamiento"; it opens
        // Settings, which is cancelled, and closing it reloads the box.
        Thread { edt { Ui.all(box("Scripts")).filterIsInstance<AbstractButton>().first { it.toolTipText.orEmpty().contains("Comportamiento") }.doClick() } }.start()
        Ui.answer("Settings", "Cancel")
        // The box then holds hola and a button whose text is empty.
        until("script button") { Ui.all(box("Scripts")).filterIsInstance<AbstractButton>().map { it.text } == listOf("hola", "") }
        Ui.click(box("Scripts"), "hola")
        // basename of $PWD is "a", so the output holds "hola-a".
        until("ran in a") { output().contains("hola-a") && output().contains("✓ OK") }
        tab("super")
        Thread { edt { Ui.all(box("Scripts")).filterIsInstance<AbstractButton>().first { it.toolTipText.orEmpty().contains("Comportamiento") }.doClick() } }.start()
        Ui.answer("Settings", "Cancel")
        // The super's tab offers no repo command for its role and shows the placeholder label.
        until("none for the super") { Ui.all(box("Scripts")).any { (it as? JLabel)?.text == "(ninguno de repo)" } }
    }

    @Test
    fun `Stash view creates, applies, pops, drops and shows stashes`() {
        fx.project; tab("b"); Ui.click(fx.frame, "Stash")
        // The stash list is the showing JList whose elements all print starting with "StashEntry".
        val list = { shown<JList<*>>().first { l -> (0 until l.model.size).all { l.model.getElementAt(it).toString().startsWith("StashEntry") } } }
        val stashes = { list().model.let { m -> (0 until m.size).map { m.getElementAt(it).toString() } } }
        // Aplicar with nothing selected only reports it.
        Ui.click(fx.frame, "Aplicar"); until("nothing selected") { output().contains("Selecciona un stash de la lista.") }
        File(fx.work, "libs/b/README.md").appendText("uno\n"); File(fx.work, "libs/b/nuevo.txt").writeText("n\n")
        // Including untracked files moves nuevo.txt into the stash as well.
        later(fx.frame, "Crear stash\u2026"); Ui.answer("Mensaje del stash", "OK", "mi stash"); Ui.answer("no rastreados", "Incluir no rastreados")
        until("stashed") { stashes().size == 1 && stashes()[0].contains("mi stash") && !File(fx.work, "libs/b/nuevo.txt").exists() }
        File(fx.work, "libs/b/README.md").appendText("dos\n")
        // The second stash has an empty message and keeps only tracked changes.
        later(fx.frame, "Crear stash\u2026"); Ui.answer("Mensaje del stash", "OK", ""); Ui.answer("no rastreados", "Solo rastreados")
        until("two") { stashes().size == 2 }
        // The newest stash is row 0, so row 1 is "mi stash", whose diff holds "+uno".
        onRow(list, 1, "Ver diff")
        until("diff") { output().contains("+uno") }
        onRow(list, 1, "Aplicar")
        // Apply restores nuevo.txt and keeps the stash, so the list still has 2 entries.
        until("applied") { File(fx.work, "libs/b/nuevo.txt").exists() && stashes().size == 2 }
        // The work tree is reset and cleaned so the pop below applies to unchanged files.
        g("libs/b", "checkout", "--", "."); g("libs/b", "clean", "-qfd")
        onRow(list, 0, "Pop")
        // Pop of row 0 brings back the "dos" change and removes that stash.
        until("popped") { stashes().size == 1 && File(fx.work, "libs/b/README.md").readText().contains("dos") }
        onRow(list, 0, "Soltar"); Ui.answer("Descartar definitivamente", "Soltar")
        until("dropped") { stashes().isEmpty() && g("libs/b", "stash", "list").isEmpty() }
    }

    @Test
    fun `Worktree view adds, opens, removes and prunes worktrees`() {
        // The setting is switched on for this test only and switched off again in finally.
        OkoGitSettings.instance.worktreesTopLevel = true
        try {
            fx.project; tab("super"); Ui.click(fx.frame, "Worktrees")
            val list = { shown<JList<*>>().first { l -> (0 until l.model.size).any { l.model.getElementAt(it).toString().startsWith("WorktreeEntry") } } }
            // At first the list holds only the main worktree, and removing it is refused.
            until("main worktree") { list().model.size == 1 }
            onRow(list, 0, "Eliminar")
            until("main kept") { output().contains("No se puede eliminar el worktree principal") }
            val path = File(fx.tmp, "wt-s").path
            later(fx.frame, "Añadir worktree\u2026"); Ui.answer("Rama para el nuevo worktree", "OK", "wt"); Ui.answer("Carpeta del nuevo worktree", "OK", path)
            // The new worktree gets its submodules checked out too, so libs/a/README.md exists
            // there.
            until("added with its submodules") { list().model.size == 2 && File(path, "libs/a/README.md").exists() }
            onRow(list, 1, "Abrir en ventana nueva")
            // The second window is the open project whose basePath is the new folder and whose
            // frame is showing.
            until("second window") { com.intellij.openapi.project.Project.OPEN.any { it.basePath == path && it.getUserData(com.intellij.host.HOST_FRAME)?.isShowing == true } }
            // That window is closed before the removal below.
            edt { com.intellij.openapi.project.Project.OPEN.first { it.basePath == path }.let { it.getUserData(com.intellij.host.HOST_FRAME)!!.dispose(); it.close() } }
            // git keeps a worktree holding submodules; the tab says so, and Podar forgets it once its folder is gone
            onRow(list, 1, "Eliminar"); Ui.answer("¿Eliminar el worktree?", "Eliminar")
            // git keeps a worktree that holds submodules, and the output pane reports it.
            until("kept") { output().contains("no se pudo eliminar") }
            File(path).deleteRecursively()
            // With the folder deleted, Podar drops the entry, leaving only the main worktree.
            Ui.click(fx.frame, "Podar"); until("pruned") { output().contains("worktrees podados") && list().model.size == 1 }
        } finally { OkoGitSettings.instance.worktreesTopLevel = false }
    }

    @Test
    fun `widths and splitters are saved and applied when the tab is selected, a change reloads the tab`() {
        fx.project; tab("a")
        val local = OkoGitLocalSettings.getInstance(fx.project)
        // resizingColumn is set during the width change so it counts as a user drag, which is what
        // saves the width under "col.hash".
        edt { table().let { t -> t.tableHeader.resizingColumn = t.columnModel.getColumn(1); t.columnModel.getColumn(1).width = 140; t.tableHeader.resizingColumn = null } }
        until("width saved") { local.uiInt("col.hash") == table().columnModel.getColumn(1).width }
        // The preferred width is spoiled and a split of 300 is stored, so reselecting the tab has
        // to apply both.
        edt { table().columnModel.getColumn(1).preferredWidth = 50; local.setUiInt("split.compact.left", 300) }
        tab("b"); tab("a")
        // A stored split of 300 shows as a splitter proportion of 0.3.
        until("applied") { table().columnModel.getColumn(1).preferredWidth == local.uiInt("col.hash") && shown<JBSplitter>().any { it.proportion == 0.3f } }
        // A commit made outside the program reloads the selected tab's graph.
        commit("libs/a", "w.txt", "cambio desde fuera")
        until("reloaded") { subjects().firstOrNull() == "cambio desde fuera" }
    }
}
