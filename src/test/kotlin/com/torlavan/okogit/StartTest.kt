/*
 * Opens the fixture project through the host and checks its tool-window tabs and title-bar
 * widgets. It then tests WrapLayout's wrapped height and AnsiOutputPane's colour handling on the
 * event thread. One Fixture serves every test of the instance and is closed and deleted after all
 * of them.
 */
package com.torlavan.okogit

import com.torlavan.okogit.toolwindow.AnsiOutputPane
import com.torlavan.okogit.toolwindow.WrapLayout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.text.StyleConstants
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** The start: the host opens the project with the tool window that plugin.xml names. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StartTest {
    private val fx = Fixture()

    @AfterAll fun close() = fx.close()

    @Test
    fun `the tool window shows TODOS, Estado, Versiones and one tab per repo`() {
        // Touching the lazy project opens the window; the fixed pause and the queue flush give the
        // tool window time to fill its tabs.
        fx.project
        Thread.sleep(1500); Fixture.flushEdt()
        val titles = Ui.edt {
            val tabs = Ui.all(fx.frame).filterIsInstance<JTabbedPane>().first { t -> (0 until t.tabCount).any { t.getTitleAt(it) == "TODOS" } }
            (0 until tabs.tabCount).map { tabs.getTitleAt(it) }
        }
        assertEquals(listOf("TODOS", "Estado", "Versiones"), titles.take(3))
        // The fixture has three repositories (the superproject, libs/a and libs/b), so three repo
        // tabs must follow the first three.
        assertEquals(3, titles.size - 3, "$titles")
        // A space is appended so that a title ending in a or b still matches " a " or " b ".
        assertTrue(titles.drop(3).any { " a " in "$it " } && titles.drop(3).any { " b " in "$it " }, "$titles")
        // Title bar: the config indicator and the version label of plugin.xml.
        val texts = Ui.edt { Ui.all(fx.frame).mapNotNull { (it as? javax.swing.JLabel)?.text ?: (it as? JButton)?.text } }
        assertTrue(texts.any { it.startsWith("config") } && texts.any { it == "v1.0.0" }, "$texts")
        // TODOS shows its titled group boxes.
        assertTrue(texts.containsAll(listOf("Seleccionar", "Git Lote", "Submódulos", "Scripts")), "$texts")
    }

    @Test
    fun `WrapLayout counts wrapped rows in its preferred height`() = Ui.edt {
        val bar = JPanel(WrapLayout(FlowLayout.LEFT, 4, 2))
        repeat(6) { bar.add(JButton("Botón $it").apply { preferredSize = Dimension(100, 20) }) }
        bar.size = Dimension(1000, 100)
        val oneRow = bar.preferredSize.height
        bar.size = Dimension(230, 100)
        // At width 230 each row holds 230 − 2×4 = 222. Two 100 px buttons take 204 and a third
        // would need 308, so six buttons make three rows, and each extra row adds 20 + 2 = 22.
        assertEquals(oneRow + 2 * 22, bar.preferredSize.height)
    }

    @Test
    fun `AnsiOutputPane shows colour codes as colours, not as text`() = Ui.edt {
        val pane = AnsiOutputPane()
        pane.append("ok \u001B[31mrojo\u001B[0m fin\u001B[2K\n")
        assertEquals("ok rojo fin\n", pane.text)
        val red = StyleConstants.getForeground(pane.styledDocument.getCharacterElement(4).attributes)
        val plain = StyleConstants.getForeground(pane.styledDocument.getCharacterElement(9).attributes)
        assertEquals(Color(0xCD3131), red)
        assertNotEquals(red, plain)
        pane.text = ""
        assertEquals("", pane.text)
    }
}
