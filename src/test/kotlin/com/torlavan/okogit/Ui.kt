package com.torlavan.okogit

import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.KeyEvent
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

/** Works the host's dialogs and popups from a test thread, as a user would under Xvfb. */
object Ui {
    fun <T> edt(block: () -> T): T {
        var r: Result<T>? = null
        SwingUtilities.invokeAndWait { r = runCatching(block) }
        return r!!.getOrThrow()
    }

    /** All components below [c], depth first. */
    fun all(c: Component): List<Component> =
        listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

    /** The newest showing dialog whose title or text holds [text] (any dialog when null). */
    fun dialog(text: String? = null, timeoutMs: Long = 30_000): JDialog {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            edt {
                Window.getWindows().filterIsInstance<JDialog>().lastOrNull { d ->
                    d.isShowing && (text == null || d.title.orEmpty().contains(text) || all(d).any { c ->
                        (c as? javax.swing.JLabel)?.text.orEmpty().contains(text) || (c as? JTextComponent)?.text.orEmpty().contains(text) ||
                            (c as? JList<*>)?.let { l -> (0 until l.model.size).any { l.model.getElementAt(it).toString().contains(text) } } == true
                    })
                }
            }?.let { return it }
            Thread.sleep(100)
        }
        error("no dialog with «$text»")
    }

    /** Types [value] in the [index]-th editable text field of [d]. */
    fun type(d: Container, value: String, index: Int = 0) = edt {
        all(d).filterIsInstance<JTextComponent>().filter { it.isEditable && it.isShowing }[index].text = value
    }

    /** Clicks the button of [d] whose text is [text]. */
    fun click(d: Container, text: String) = edt {
        all(d).filterIsInstance<AbstractButton>().first { it.isShowing && it.text == text }.doClick()
    }

    /** Answers the next dialog holding [text] with [button], after typing [input] when given. */
    fun answer(text: String?, button: String, input: String? = null) {
        val d = dialog(text)
        if (input != null) type(d, input)
        click(d, button)
    }

    /** Selects the tab whose title starts with [title] in the tabbed panes of [c]. */
    fun tab(c: Container, title: String) = edt {
        val tabs = all(c).filterIsInstance<javax.swing.JTabbedPane>().first { t -> (0 until t.tabCount).any { t.getTitleAt(it).startsWith(title) } }
        tabs.selectedIndex = (0 until tabs.tabCount).first { tabs.getTitleAt(it).startsWith(title) }
    }

    /** Chooses the item named [item] in the chooser popup now showing. */
    fun choose(item: String) {
        val d = dialog(item)
        edt {
            val filter = all(d).filterIsInstance<JTextComponent>().first()
            filter.text = item
            filter.dispatchEvent(KeyEvent(filter, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'))
        }
    }
}
