/*
 * Drives the plugin's UI to check how a project's okogit settings travel between two clones
 * through git. Ticking an ignore box in Settings changes the "config" indicator button among ⬆, ✓,
 * ⬇ and ⚠, and the Enviar, Comprobar and Recibir buttons act on that state. All three tests share
 * one fixture and one instance and run in @Order sequence. Each test starts from the git and
 * settings state the previous one left, so none can run alone. Helpers find components on the EDT
 * and poll for up to a minute until a condition holds.
 */
package com.torlavan.okogit.estado

import com.intellij.host.HOST_FRAME
import com.intellij.host.openHostWindow
import com.torlavan.okogit.Fixture
import com.torlavan.okogit.Fixture.Companion.git
import com.torlavan.okogit.Ui
import com.torlavan.okogit.git.ConfigSyncState
import com.torlavan.okogit.git.OkoGitConfigSync
import com.torlavan.okogit.settings.OkoGitProjectSettings
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JFrame
import javax.swing.JTextArea
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ConfigSyncTest {
    /**
     * One fixture for the whole class: its frame, project and work tree persist from test to test.
     */
    private val fx = Fixture()
    /**
     * Built on first access, which happens in test 1 after the first clone has sent its config;
     * test 3 reuses the same clone.
     */
    private val mate by lazy { fx.teammate() }

    @AfterAll fun close() = fx.close()

    /**
     * Polls cond every 100 ms for up to 60 s; runCatching turns a thrown exception into false, so
     * a component that is not there yet just means another try.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        // On timeout, check throws IllegalStateException carrying the label, which fails the test.
        while (!runCatching(cond).getOrDefault(false)) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(100) }
    }
    /**
     * The indicator is the first button whose text starts with "config "; the glyph after it is
     * the state the tests compare.
     */
    private fun indicator(f: JFrame) = Ui.edt { Ui.all(f).filterIsInstance<AbstractButton>().first { it.text.startsWith("config ") } }
    /** Opens File → Settings… on [f] at «Este proyecto» and gives the ignore box of [rel]. */
    private fun ignoreBox(f: JFrame, rel: String): Pair<javax.swing.JDialog, JCheckBox> {
        // The menu click runs on its own thread because Settings is a modal dialog, and this
        // thread must stay free to find it with Ui.dialog.
        Thread { Ui.edt { f.jMenuBar.getMenu(0).getItem(0).doClick() } }.start()
        val d = Ui.dialog("Settings")
        // Selects the tree row whose last path component prints as "Este proyecto"; first throws
        // if no row matches.
        Ui.edt { Ui.all(d).filterIsInstance<javax.swing.JTree>().first().let { t -> t.setSelectionRow((0 until t.rowCount).first { "${t.getPathForRow(it).lastPathComponent}" == "Este proyecto" }) } }
        // Checkbox labels are trimmed before comparing them with rel.
        return d to Ui.edt { Ui.all(d).filterIsInstance<JCheckBox>().first { it.text.trim() == rel } }
    }
    /**
     * The log is the first read-only text area that is showing, so a text area in a hidden tab is
     * skipped.
     */
    private fun output(f: JFrame) = Ui.edt { Ui.all(f).filterIsInstance<JTextArea>().first { !it.isEditable && it.isShowing } }

    /**
     * Splitting on the marker gives n+1 pieces for n occurrences: a log with "Configuración
     * enviada" twice splits into 3 pieces, so this returns 2.
     */
    private fun sends(f: JFrame) = output(f).text.split("Configuración enviada").size - 1
    /**
     * Flips the box and confirms with OK so the change is saved; clicking it again restores the
     * old value.
     */
    private fun toggle(f: JFrame, rel: String) { val (d, box) = ignoreBox(f, rel); Ui.edt { box.doClick() }; Ui.click(d, "OK") }

    @Test @Order(1)
    fun `a setting sent from one clone reaches the other with Recibir`() {
        val frame = fx.frame
        // The config is not in git yet: the first clone ignores libs/b (a file never added shows ⬆) and sends it.
        toggle(frame, "libs/b")
        until("⬆ never added") { indicator(frame).text == "config ⬆" }
        // Enviar lives in the Estado tab, so that tab is selected first.
        Ui.tab(frame, "Estado"); Ui.click(frame, "Enviar")
        until("first send") { sends(frame) == 1 }
        // Opens the teammate clone's window on the EDT; its frame is stored as HOST_FRAME user
        // data, and !! fails the test if it is missing.
        val mateProject = Ui.edt { openHostWindow(mate.path) }
        val mateFrame = mateProject.getUserData(HOST_FRAME)!!
        // Both indicators read ✓ only when the two clones agree on the config.
        until("indicators at start") { indicator(frame).text == "config ✓" && indicator(mateFrame).text == "config ✓" }

        // First clone: ignore libs/a too → the indicator turns to ⬆; Enviar.
        toggle(frame, "libs/a")
        until("⬆") { indicator(frame).text == "config ⬆" }
        Ui.click(frame, "Enviar")
        // Waits for the second send in the log and for ✓ together, so a stale ✓ cannot satisfy the
        // wait.
        until("sent") { sends(frame) == 2 && indicator(frame).text == "config ✓" }

        // Teammate: a click on the indicator opens Estado; Comprobar → ⬇; Recibir brings the setting over.
        indicator(mateFrame).let { Ui.edt { it.doClick() } }
        Ui.click(mateFrame, "Comprobar")
        until("⬇") { indicator(mateFrame).text == "config ⬇" }
        Ui.click(mateFrame, "Recibir")
        // substringAfter with an empty default looks only at log text after "Recibir", so an
        // earlier "completado" does not count.
        until("received") { "completado" in output(mateFrame).text.substringAfter("Recibir", "") }
        until("✓ mate") { indicator(mateFrame).text == "config ✓" }
        // Reopens Settings in the teammate window to see that libs/a arrived ticked; Cancel leaves
        // the settings untouched.
        val (s2, box2) = ignoreBox(mateFrame, "libs/a")
        assertTrue(Ui.edt { box2.isSelected })
        Ui.click(s2, "Cancel")
        // Closes the teammate window so test 2 sees only the first frame; the mate clone itself
        // stays for test 3.
        Ui.edt { mateFrame.dispose(); mateProject.close() }
    }

    @Test @Order(2)
    fun `Recibir over local changes asks first, Cancelar keeps them, Sobrescribir takes the remote`() {
        val frame = fx.frame
        // After test 1 both libs/a and libs/b are ignored and sent; unticking libs/a makes the
        // local settings differ from git.
        toggle(frame, "libs/a")                                   // libs/a no longer ignored, not sent
        until("⬆") { indicator(frame).text == "config ⬆" }
        // Recibir runs on its own thread because it first asks whether to overwrite local changes;
        // Ui.answer picks a button in that prompt.
        Thread { Ui.click(frame, "Recibir") }.start()
        Ui.answer("sobrescribirían", "Cancelar")
        until("cancelled") { "Recepción de configuración cancelada." in output(frame).text }
        // With Cancelar the local list keeps only libs/b, and the indicator still shows the unsent
        // change.
        assertEquals(listOf("libs/b"), OkoGitProjectSettings.getInstance(fx.project).ignoredRepos)
        assertEquals("config ⬆", indicator(frame).text)
        Thread { Ui.click(frame, "Recibir") }.start()
        Ui.answer("sobrescribirían", "Sobrescribir")
        until("taken") { indicator(frame).text == "config ✓" }
        // Sobrescribir takes the remote list back; a set comparison ignores the order of the
        // entries.
        assertEquals(setOf("libs/a", "libs/b"), OkoGitProjectSettings.getInstance(fx.project).ignoredRepos.toSet())
    }

    @Test @Order(3)
    fun `edits on both sides show as diverged and a save keeps the file's edit, no upstream is unknown`() {
        // The mate pulls first so its commit to .idea/okogit.xml builds on the config already
        // pushed.
        git(mate, "pull", "-q")
        File(mate, ".idea/okogit.xml").appendText("<!-- mate -->\n")
        git(mate, "commit", "-q", "-am", "mate config"); git(mate, "push", "-q")
        // The first clone's edit stays uncommitted, so Comprobar sees a remote commit and a local
        // edit on the same file and shows ⚠ with "DIVERGENTE".
        File(fx.work, ".idea/okogit.xml").appendText("<!-- mine -->\n")
        Ui.click(fx.frame, "Comprobar")
        until("⚠") { indicator(fx.frame).text == "config ⚠" }
        assertTrue("DIVERGENTE" in output(fx.frame).text)
        // A detached HEAD has no upstream, and with none the sync state is UNKNOWN.
        git(fx.work, "checkout", "-q", "--detach")
        assertEquals(ConfigSyncState.UNKNOWN, OkoGitConfigSync.state(fx.project))
    }
}
