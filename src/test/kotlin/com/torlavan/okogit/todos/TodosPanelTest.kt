package com.torlavan.okogit.todos

import com.torlavan.okogit.Fixture
import com.torlavan.okogit.Fixture.Companion.git
import com.torlavan.okogit.Ui
import com.torlavan.okogit.settings.CommandScope
import com.torlavan.okogit.settings.OkoGitProjectSettings
import com.torlavan.okogit.settings.RepoGroupEntry
import com.torlavan.okogit.settings.UserCommand
import com.torlavan.okogit.toolwindow.AnsiOutputPane
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.awt.AWTEvent
import java.awt.Container
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JTabbedPane
import javax.swing.JToggleButton
import javax.swing.JWindow
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** TODOS tab (OkoGitPanel) worked through its own buttons, on a superproject with libs/a and libs/b. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TodosPanelTest {
    private val fx = Fixture()
    /**
     * Lazy, so the teammate clone is made only by tests that push from it.
     */
    private val mate by lazy { fx.teammate() }
    private val a get() = File(fx.work, "libs/a")
    private val b get() = File(fx.work, "libs/b")

    @AfterAll fun close() = fx.close()

    @BeforeEach fun start() {
        // Reading fx.project opens the project; "Ninguno" clears any marks left by an earlier
        // test.
        fx.project; Ui.tab(fx.frame, "TODOS"); click("Ninguno")
        // An empty rel is the superproject itself; update() lets the panel see the branch that was
        // just checked out.
        for (rel in listOf("", "libs/a", "libs/b")) { git(File(fx.work, rel), "checkout", "-q", "main"); fx.repo(rel).update() }
        // Three toggles means super, a and b are listed.
        waitFor { edt { toggles().size == 3 } }
    }

    @Test
    fun `repo buttons show role, branch and children, keep marks on reload, leader menu selects its group`() {
        // Groups are set directly in the project settings, and notifyReposChanged() makes the
        // panel read them again.
        OkoGitProjectSettings.getInstance(fx.project).groups = mutableListOf(
            RepoGroupEntry().apply { path = "libs/a"; leader = true },
            RepoGroupEntry().apply { path = "libs/b"; leaderPath = "libs/a" })
        fx.service().notifyReposChanged()
        // A leader is shown as "★", a child as "↳" and the superproject as "⌂" before its name and
        // branch.
        waitFor { edt { toggle("a").text.startsWith("★ a  ⎇ main") && toggle("b").text.startsWith("↳ b  ⎇ main") } }
        assertTrue(edt { toggle("super").text }.let { it.startsWith("⌂ super  ⎇ main") && it.endsWith("⧉ 1") })
        assertTrue(edt { toggle("a").text }.endsWith("⧉ 1"))
        // Keeps the toggle instance, so the test can tell when the rebuild has replaced it.
        val shown = edt { toggle("b").apply { doClick() } }
        fx.repo("libs/b").update()                                   // GIT_REPO_CHANGE: the list is rebuilt
        waitFor { edt { toggle("b") !== shown } }
        // The mark on b survives the rebuild.
        assertEquals(listOf("b"), marked())
        rightClick("a")
        // The popup menu is placed in the frame's layered pane, so its item is looked up there.
        edt { Ui.all(fx.frame.rootPane.layeredPane).filterIsInstance<JMenuItem>().first { it.text == "Seleccionar grupo (líder + hijos)" }.doClick() }
        assertEquals(listOf("a", "b"), marked())
        waitOut("Grupo seleccionado: a + 1 hijo(s).")
        // Clears the groups so the leader and child glyphs do not leak into other tests.
        OkoGitProjectSettings.getInstance(fx.project).groups = mutableListOf()
        fx.service().notifyReposChanged()
    }

    @Test
    fun `Todos and Ninguno, Refrescar fetches and marks a dead origin, Redetectar follows the disk`() {
        click("Todos"); assertEquals(listOf("super", "a", "b"), marked())
        click("Ninguno"); assertEquals(emptyList(), marked())
                // The teammate pushes one commit to a's origin, so after a fetch a is behind.
                File(mate, "libs/a").let { git(it, "checkout", "-q", "main"); git(it, "pull", "-q"); File(it, "n.txt").writeText("n"); git(it, "add", "."); git(it, "commit", "-qm", "n"); git(it, "push", "-q") }
        val dead = File(fx.origins, "b.git"); val moved = File(fx.origins, "b.moved")
        // Renaming b's bare origin makes its fetch fail; the finally block always renames it back.
        assertTrue(dead.renameTo(moved))
        try {
            click("Refrescar")
            // The fetch has finished once a's origin/main matches main in the bare origin.
            waitFor { git(a, "rev-parse", "origin/main") == git(File(fx.origins, "a.git"), "rev-parse", "main") }
            // The count read here, for example 1, is expected in a's label as "↓1".
            val behind = git(a, "rev-list", "--count", "main..origin/main")
            waitFor { edt { toggle("a").text.contains("↓$behind") && toggle("b").text.endsWith("⚫") } }
        } finally { moved.renameTo(dead) }
        // Clones a new repo inside the project folder, for Redetectar to find.
        git(fx.work, "clone", "-q", File(fx.origins, "a.git").path, "extra")
        click("Redetectar repos")
        waitOut("Redetectando raíces git del proyecto…")
        waitFor { edt { toggles().any { it.text.startsWith("extra  ⎇ main") } } }
        waitBalloon("Registradas 1 raíz(es) git nuevas")
        // The new repo's tab writes Git Flow keys into its .git/config.
        waitFor { File(fx.work, "extra/.git/config").readText().contains("versiontag") }   // its tab wrote the Git Flow keys
        assertTrue(File(fx.work, "extra").deleteRecursively(), "extra could not be deleted")
        // With "extra" deleted, Redetectar prunes it and the panel returns to three toggles.
        click("Redetectar repos")
        waitFor { edt { toggles().size == 3 } }
        waitBalloon("Podadas 1 raíz(es) huérfanas")
    }

    @Test
    fun `Git Lote runs one repo after another on the marked repos, Checkout asks a ref`() {
        // Marks a and b only, so the batch must skip super.
        edt { toggle("a").doClick(); toggle("b").doClick() }
        click("Status")
        waitOut("========== fin: 2 OK, 0 con error ==========")
        assertTrue(out().contains("── a   \$ git status -sb") && out().contains("── b   \$ git status -sb") && !out().contains("── super"))
        File(a, "p.txt").writeText("p"); git(a, "add", "."); git(a, "commit", "-qm", "p")
        File(mate, "libs/b").let { git(it, "checkout", "-q", "main"); git(it, "pull", "-q"); File(it, "q.txt").writeText("q"); git(it, "add", "."); git(it, "commit", "-qm", "q"); git(it, "push", "-q") }
        click("Limpiar"); click("Fetch"); waitOut("Fetch (2 repos)"); waitOut("fin: 2 OK")
        click("Limpiar"); click("Pull"); waitOut("Pull (2 repos)"); waitOut("fin: 2 OK")
        assertTrue(File(b, "q.txt").exists())
        // A third clone pushes to a's origin, so a's own new commit can no longer be pushed.
        File(fx.tmp, "a2").let { c -> git(fx.tmp, "clone", "-q", File(fx.origins, "a.git").path, c.path); File(c, "r.txt").writeText("r"); git(c, "add", "."); git(c, "commit", "-qm", "r"); git(c, "push", "-q") }
        click("Limpiar"); click("Push"); waitOut("Push (2 repos)")
        waitOut("========== fin: 1 OK, 1 con error ==========")   // a was overtaken: rejected, b pushes nothing
        click("Ninguno"); git(fx.work, "branch", "develop")
        // The click runs on a separate thread because the ref prompt is modal; Ui.answer fills it
        // in from this thread.
        Thread { click("Checkout…") }.start()
        // With nothing marked the prompt counts all 3 repositories.
        Ui.answer("Rama o referencia a la que hacer checkout en 3 repositorio(s):", "OK", "develop")
        waitOut("checkout 'develop' lanzado")
        waitOut("(ninguno marcado → se aplica a todos)")
        assertEquals("develop", git(a, "branch", "--show-current"))
        assertEquals("develop", git(b, "branch", "--show-current"))
    }

    @Test
    fun `Cambiar rama-tag needs exactly one marked repo and detaches on a tag`() {
        click("Cambiar rama/tag")
        waitOut("Marca un repositorio (o clic derecho sobre uno) para cambiar su rama/tag.")
        // Gives b a tag to detach on, and gives a a local develop branch pointing at
        // origin/develop.
        git(b, "tag", "v1.0"); git(a, "branch", "-f", "develop", "origin/develop"); fx.repo("libs/a").update()
        edt { toggle("a").doClick(); toggle("b").doClick() }
        click("Cambiar rama/tag")
        waitOut("Hay varios repos marcados")
        // Unmarking a leaves b as the only marked repo.
        edt { toggle("a").doClick() }
        click("Cambiar rama/tag")
        Ui.dialog("b: cambiar a rama/tag")
        Ui.choose("v1.0")
        // A detached HEAD makes `rev-parse --abbrev-ref HEAD` print "HEAD".
        waitFor { git(b, "rev-parse", "--abbrev-ref", "HEAD") == "HEAD" && git(b, "describe", "--tags") == "v1.0" }
        waitFor { edt { "⎇ ⚑ v1.0" in toggle("b").text } }
        val opened = AtomicInteger()
        // Counts every window that opens holding the label "a: cambiar a rama/tag".
        val onOpen = AWTEventListener { e ->
            if (e.id == WindowEvent.WINDOW_OPENED && Ui.all(e.source as Window).any { (it as? JLabel)?.text == "a: cambiar a rama/tag" }) opened.incrementAndGet()
        }
        Toolkit.getDefaultToolkit().addAWTEventListener(onOpen, AWTEvent.WINDOW_EVENT_MASK)
        rightClick("a")                               // not a leader: straight to the switcher, once
        // The pause gives a second switcher time to open if one were going to, before the count is
        // checked.
        Ui.dialog("a: cambiar a rama/tag"); Thread.sleep(1500)
        Toolkit.getDefaultToolkit().removeAWTEventListener(onOpen)
        assertEquals(1, opened.get())
        Ui.choose("develop")
        waitFor { git(a, "branch", "--show-current") == "develop" }
        waitFor { edt { "⎇ develop" in toggle("a").text } }
    }

    @Test
    fun `Leyenda shows states and symbols`() {
        click("Leyenda")
        val d = Ui.dialog("OkoGit — Leyenda")
        assertTrue(edt { Ui.all(d).any { (it as? JLabel)?.text.orEmpty().contains("Sincronizado con el remoto") } })
        assertTrue(edt { Ui.all(d).any { (it as? JLabel)?.text.orEmpty().contains("★    Líder de grupo") } })
        edt { d.dispose() }
    }

    @Test
    fun `Scripts run per scope, the gear rebuilds the row`() {
        val ps = OkoGitProjectSettings.getInstance(fx.project)
        ps.commands = mutableListOf(
            UserCommand("base", "echo \"en \$(basename \$PWD)\"", color = "#ff0000"),
            UserCommand("fija", "echo fija \$PWD", CommandScope.CUSTOM_DIR, "\$PROJECT_DIR\$/libs"),
            UserCommand("hijos", "echo hijo \$(basename \$PWD)", CommandScope.EACH_SELECTED_REPO, targetChildren = true))
        // The click runs on a separate thread because Settings is modal; Ui.answer closes it with
        // Cancel.
        Thread { click("") }.start()                                  // the gear (icon only)
        Ui.answer("Settings", "Cancel")
        waitFor { edt { Ui.all(todos()).any { it is JButton && it.text == "hijos" } } }
        assertTrue(edt { (Ui.all(todos()).first { it is JButton && it.text == "base" } as JButton).icon != null })
        click("base"); waitOut("en super")
        click("fija"); waitOut("fija ${fx.work.path}/libs")
        // With super and b marked, "hijos" runs only in b, since targetChildren is set.
        edt { toggle("super").doClick(); toggle("b").doClick() }
        click("hijos"); waitOut("hijo b"); waitOut("========== fin ==========")
        assertFalse(out().contains("hijo super"))
        ps.commands = mutableListOf()
    }

    @Test
    fun `output pane is hidden until something is logged, Limpiar empties it, Ocultar hides it`() {
        // An earlier test may have left the pane open, so it is hidden first.
        if (edt { pane() } != null) click("Ocultar")
        assertEquals(null, edt { pane() })
        click("Cambiar rama/tag")
        waitOut("Marca un repositorio")
        click("Limpiar"); assertEquals("", out())
        assertTrue(edt { pane()!!.isShowing })
        click("Ocultar"); assertEquals(null, edt { pane() })
    }

    // --- helpers ---
    private fun <T> edt(block: () -> T): T = if (javax.swing.SwingUtilities.isEventDispatchThread()) block() else Ui.edt(block)
    private fun todos(): Container = edt {
        val t = Ui.all(fx.frame).filterIsInstance<JTabbedPane>().first { t -> (0 until t.tabCount).any { t.getTitleAt(it) == "TODOS" } }
        t.getComponentAt((0 until t.tabCount).first { t.getTitleAt(it) == "TODOS" }) as Container
    }
    private fun toggles() = Ui.all(todos()).filterIsInstance<JToggleButton>()
    /**
     * The name must follow the start or a space and come right before "  ⎇", so "a" matches "★ a
     * ⎇ main" but not "extra  ⎇ main".
     */
    private fun toggle(name: String) = toggles().first { Regex("(^|\\s)$name  ⎇").containsMatchIn(it.text) }
    /**
     * "★ a  ⎇ main" gives "★ a" before the "  ⎇", then "a" after the last space.
     */
    private fun marked() = edt { toggles().filter { it.isSelected }.map { it.text.substringBefore("  ⎇").substringAfterLast(' ') } }
    private fun click(text: String) {
        // An empty text means the gear: the last showing button that has no text.
        if (text.isEmpty()) edt { (Ui.all(todos()).last { it is JButton && it.text.isNullOrEmpty() && it.isShowing } as JButton).doClick() }
        else Ui.click(todos(), text)
        // Flushes the event queue, so the effects of the click are processed before the caller
        // goes on.
        Fixture.flushEdt()
    }
    private fun pane() = Ui.all(todos()).filterIsInstance<AnsiOutputPane>().firstOrNull()
    private fun out(): String = edt { pane()?.text.orEmpty() }
    private fun waitOut(text: String) = waitFor { out().contains(text) }
    private fun waitFor(cond: () -> Boolean) {
        // Each wait may take at most 60 s, polling every 100 ms.
        val end = System.currentTimeMillis() + 60_000
        // On timeout, check() throws IllegalStateException with every toggle label and the pane
        // output, to show what the panel was doing.
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out; buttons: " + edt { toggles().map { it.text } } + "\noutput:\n" + out() }; Thread.sleep(100) }
    }
    private fun waitBalloon(text: String) = waitFor {
        // Balloon notifications are looked for as showing JWindows that contain a label with the
        // text.
        edt { Window.getWindows().filterIsInstance<JWindow>().any { w -> w.isShowing && Ui.all(w).any { (it as? JLabel)?.text.orEmpty().contains(text) } } }
    }
    /** Looks the button up and presses on it in one EDT step, so a rebuild cannot come between. */
    private fun rightClick(name: String) = edt {
        val c = toggle(name)
        // The press carries BUTTON3_DOWN_MASK and popupTrigger = true at (5, 5); the release that
        // follows has no modifiers and popupTrigger = false.
        c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3))
        c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON3))
    }
}
