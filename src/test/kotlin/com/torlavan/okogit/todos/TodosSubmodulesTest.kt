package com.torlavan.okogit.todos

import com.torlavan.okogit.Fixture
import com.torlavan.okogit.Fixture.Companion.git
import com.torlavan.okogit.Ui
import com.torlavan.okogit.settings.OkoGitProjectSettings
import com.torlavan.okogit.settings.UserCommand
import com.torlavan.okogit.toolwindow.AnsiOutputPane
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.awt.Container
import java.io.File
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Submódulos group of the TODOS tab: each test on a fresh superproject (libs/a, libs/b) and teammate clone. */
class TodosSubmodulesTest {
    private lateinit var fx: Fixture
    /**
     * Getters rather than stored values: fx is reassigned before every test, so each access
     * resolves against the current fixture's work tree. An initializer would also run before the
     * lateinit fx is set.
     */
    private val a get() = File(fx.work, "libs/a")
    private val b get() = File(fx.work, "libs/b")

    @BeforeEach fun open() {
        fx = Fixture(); File(fx.work, ".git/info/exclude").appendText(".idea/\n")   // an ignored config passes the guard
        fx.project; Ui.tab(fx.frame, "TODOS")
    }
    @AfterEach fun close() = fx.close()

    @Test
    fun `Recibir estado pulls, updates and puts each clean submodule back on its branch, local feature-x included`() {
        // libs/a gets a pushed feature/x branch that the superproject pins. a is then switched
        // back to main locally, so the run must move it onto feature/x again.
        git(a, "checkout", "-qb", "feature/x"); commit(a, "x"); git(a, "push", "-q", "-u", "origin", "feature/x")
        git(fx.work, "add", "libs/a"); git(fx.work, "commit", "-qm", "a@feature/x"); git(fx.work, "push", "-q")
        git(a, "checkout", "-q", "main")
        val mate = fx.teammate()
        // The teammate pins libs/b at a new commit on develop, a branch the work clone's b is not
        // on.
        File(mate, "libs/b").let { git(it, "checkout", "-q", "develop"); commit(it, "d"); git(it, "push", "-q", "origin", "develop") }
        git(mate, "add", "libs/b"); git(mate, "commit", "-qm", "b@develop"); git(mate, "push", "-q")
        // A stashed README edit leaves exactly one superproject stash, which the stash warning
        // asserted below must report.
        File(fx.work, "README.md").appendText("wip\n"); git(fx.work, "stash", "-q")
        click("Recibir estado")
        waitOut("========== completado ==========")
        assertEquals("feature/x", git(a, "branch", "--show-current"))
        assertEquals("develop", git(b, "branch", "--show-current"))
        // b must sit at the tip of develop as it stands on b's origin, not only on a branch with
        // that name.
        assertEquals(git(File(fx.origins, "b.git"), "rev-parse", "develop"), git(b, "rev-parse", "HEAD"))
        assertTrue(out().contains("✓ libs/a: en rama 'feature/x', que ya apunta al commit recibido"))
        assertTrue(out().contains("⚠ Hay stashes locales") && out().contains("• (superproyecto): 1 stash(es)"))
    }

    @Test
    fun `Recibir estado fast-forwards a lagging branch, leaves a dirty submodule detached, stops on a diverged pull`() {
        val mate = fx.teammate()
        // Both submodules advance on main in the teammate clone, so in the work clone each branch
        // lags behind its pinned commit.
        for (rel in listOf("libs/a", "libs/b")) File(mate, rel).let { git(it, "checkout", "-q", "main"); commit(it, "m"); git(it, "push", "-q") }
        git(mate, "add", "libs"); git(mate, "commit", "-qm", "a,b@m"); git(mate, "push", "-q")
        // An untracked file is enough to make b dirty, so it is left detached instead of being
        // moved onto a branch.
        File(b, "sucio.txt").writeText("?")
        click("Recibir estado")
        waitOut("========== completado ==========")
        assertEquals("main", git(a, "branch", "--show-current"))
        assertEquals(git(File(mate, "libs/a"), "rev-parse", "HEAD"), git(a, "rev-parse", "HEAD"))
        assertTrue(out().contains("• libs/b: cambios locales sin commitear; se deja en el commit fijado (detached)."))
        // A local commit against a pushed remote commit makes the superproject diverge. Limpiar
        // clears the output, so the checks below only see the second run.
        commit(fx.work, "local"); git(mate, "commit", "-q", "--allow-empty", "-m", "remote"); git(mate, "push", "-q")
        click("Limpiar"); click("Recibir estado")
        waitOut("✗ El pull no es fast-forward")
        // No submodule sync in the output shows the run stopped at the failed pull, before
        // touching submodules.
        assertFalse(out().contains("\$ git submodule sync"))
    }

    @Test
    fun `guards keep detached work is kept on a new branch or the run is cancelled, the config file is committed first`() {
        OkoGitProjectSettings.getInstance(fx.project).commands = mutableListOf(UserCommand("viejo", "true"))
        // A commit made on a detached HEAD belongs to no branch. It is the work the guard must not
        // lose.
        git(a, "checkout", "-q", "--detach"); commit(a, "loose")
        val loose = git(a, "rev-parse", "--short", "HEAD")
        // The click runs on its own thread because it blocks on the detached-HEAD dialog answered
        // below.
        Thread { click("Fijar submódulos (detached)") }.start()
        Ui.answer("OkoGit: trabajo en HEAD desprendido", "Cancelar")
        waitOut("Operación cancelada para no perder el trabajo en HEAD desprendido.")
        assertFalse(out().contains("$ git pull"))
        // Cancelling leaves a's HEAD on the loose commit.
        assertEquals(loose, git(a, "rev-parse", "--short", "HEAD"))
        // Committing the config here and then changing it again means only the guard's commit can
        // be the latest one touching okogit.xml, as the final assertion requires.
        git(fx.work, "add", "-f", ".idea/okogit.xml"); git(fx.work, "commit", "-qm", "cfg")   // saved by the guard
        OkoGitProjectSettings.getInstance(fx.project).commands = mutableListOf(UserCommand("nuevo", "true"))
        click("Limpiar")
        Thread { click("Recibir estado") }.start()
        Ui.answer("OkoGit: proteger configuración", "Commitear y continuar")
        Ui.answer("OkoGit: trabajo en HEAD desprendido", "Crear rama y continuar")
        // The third argument is the branch name typed into the input dialog.
        Ui.answer("Nombre de la rama que conservará los commits de libs/a:", "OK", "wip/guardado")
        waitOut("========== completado ==========")
        // The new branch must point at the loose commit from before the run.
        assertEquals(git(a, "rev-parse", "wip/guardado"), git(a, "rev-parse", loose))
        assertEquals("chore(okogit): configuración del proyecto", git(fx.work, "log", "-1", "--format=%s", "--", ".idea/okogit.xml"))
    }

    @Test
    fun `Enviar estado stops at the preflight dialog, then pushes submodules on demand`() {
        // An uncommitted file in b must fail the preflight review.
        File(b, "suelto.txt").writeText("?")
        Thread { click("Enviar estado") }.start()
        Ui.answer("OkoGit: revisión previa del envío", "Cancelar")
        waitOut("Envío cancelado tras la revisión previa.")
        assertTrue(out().contains("✗ libs/b: cambios sin commitear"))
        File(b, "suelto.txt").delete()
        // a's commit exists only locally while the superproject already pins it. Sending therefore
        // has to push a before the superproject, and both origins are checked afterwards.
        commit(a, "sent"); git(fx.work, "add", "libs/a"); git(fx.work, "commit", "-qm", "a sent")
        click("Enviar estado")
        waitOut("✓ estado enviado")
        assertEquals(git(a, "rev-parse", "HEAD"), git(File(fx.origins, "a.git"), "rev-parse", "main"))
        assertEquals(git(fx.work, "rev-parse", "HEAD"), git(File(fx.origins, "super.git"), "rev-parse", "main"))
    }

    @Test
    fun `Fijar submodulos puts the submodules on the pinned commit, detached`() {
        val mate = fx.teammate()
        File(mate, "libs/a").let { git(it, "checkout", "-q", "main"); commit(it, "m"); git(it, "push", "-q") }
        git(mate, "add", "libs/a"); git(mate, "commit", "-qm", "a@m"); git(mate, "push", "-q")
        click("Fijar submódulos (detached)")
        waitOut("== completado ==")
        assertEquals(git(File(mate, "libs/a"), "rev-parse", "HEAD"), git(a, "rev-parse", "HEAD"))
        // An empty current-branch name means a was left detached.
        assertEquals("", git(a, "branch", "--show-current"))
    }

    @Test
    fun `Submodulo a tag checks the tag out in the submodule and stages the pointer`() {
        // The tag is pushed from the teammate's clone only, so the work tree must fetch it before
        // it can check it out.
        File(fx.teammate(), "libs/b").let { git(it, "checkout", "-q", "main"); commit(it, "t"); git(it, "tag", "v2"); git(it, "push", "-q", "origin", "main", "v2") }
        click("Submódulo → tag…")
        Ui.choose("libs/b")
        Ui.dialog("libs/b: tag al que fijar el puntero")
        Ui.choose("v2")
        waitOut("✓ libs/b apunta a v2; puntero en staging en super.")
        assertEquals(git(File(fx.origins, "b.git"), "rev-parse", "v2^{commit}"), git(b, "rev-parse", "HEAD"))
        // Only the libs/b pointer may be staged in the superproject.
        assertEquals("libs/b", git(fx.work, "diff", "--cached", "--name-only"))
    }

    // --- helpers ---
    private fun commit(dir: File, name: String) { File(dir, "$name.txt").writeText(name); git(dir, "add", "$name.txt"); git(dir, "commit", "-qm", name) }
    /**
     * When the caller is already on the event dispatch thread, the block runs inline; otherwise it
     * is handed to Ui.edt.
     */
    private fun <T> edt(block: () -> T): T = if (SwingUtilities.isEventDispatchThread()) block() else Ui.edt(block)
    private fun todos(): Container = edt {
        val t = Ui.all(fx.frame).filterIsInstance<JTabbedPane>().first { t -> (0 until t.tabCount).any { t.getTitleAt(it) == "TODOS" } }
        t.getComponentAt((0 until t.tabCount).first { t.getTitleAt(it) == "TODOS" }) as Container
    }
    private fun click(text: String) { Ui.click(todos(), text); Fixture.flushEdt() }
    /**
     * Reads the first ANSI output pane in the tab. It returns an empty string while no pane exists
     * yet.
     */
    private fun out(): String = edt { Ui.all(todos()).filterIsInstance<AnsiOutputPane>().firstOrNull()?.text.orEmpty() }
    private fun waitOut(text: String) {
        val end = System.currentTimeMillis() + 60_000
        // Polls every 100 ms for up to 60 s. On timeout the message lists the title and labels of
        // every showing window, plus the current output, so an unanswered dialog is visible in the
        // failure.
        while (!out().contains(text)) { check(System.currentTimeMillis() < end) { "timed out; dialogs: " + edt { java.awt.Window.getWindows().filter { it.isShowing }.map { w -> (w as? javax.swing.JDialog)?.title + Ui.all(w).filterIsInstance<javax.swing.JLabel>().map { it.text } } } + "\noutput:\n" + out() }; Thread.sleep(100) }
    }
}
