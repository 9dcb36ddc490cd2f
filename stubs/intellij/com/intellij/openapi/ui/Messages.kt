// Stand-in for the IntelliJ Platform API (not the IDE's code): message and input dialogs shown
// with JOptionPane on the event thread, returning YES/NO/CANCEL or the entered text.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Dimension
import java.awt.KeyboardFocusManager
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.UIManager

interface InputValidator {
    fun checkInput(inputString: String?): Boolean
    fun canClose(inputString: String?): Boolean = checkInput(inputString)
}

/**
 * Each dialog that takes a project ignores it and is parented to the active window, and the button
 * texts are fixed Spanish labels rather than IntelliJ's localized ones.
 */
@Suppress("UNUSED_PARAMETER")
object Messages {
    const val YES = 0
    const val OK = 0
    const val NO = 1
    const val CANCEL = 2

    @JvmStatic fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")
    @JvmStatic fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")
    @JvmStatic fun getInformationIcon(): Icon? = UIManager.getIcon("OptionPane.informationIcon")
    @JvmStatic fun getErrorIcon(): Icon? = UIManager.getIcon("OptionPane.errorIcon")

    private fun parent() = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

    /** Dialogs are modal Swing windows, so they are always run on the event thread. */
    private fun <T> onEdt(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    private fun options(message: String, title: String, icon: Icon?, type: Int, buttons: Array<String>): Int = onEdt {
        JOptionPane.showOptionDialog(parent(), message, title, JOptionPane.DEFAULT_OPTION, type, icon, buttons, buttons[0])
    }

    @JvmStatic fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) {
        options(message, title, icon, JOptionPane.PLAIN_MESSAGE, arrayOf("Aceptar"))
    }

    @JvmStatic fun showInfoMessage(project: Project?, message: String, title: String) =
        showMessageDialog(project, message, title, getInformationIcon())

    @JvmStatic fun showWarningDialog(project: Project?, message: String, title: String) =
        showMessageDialog(project, message, title, getWarningIcon())

    @JvmStatic fun showErrorDialog(project: Project?, message: String, title: String) =
        showMessageDialog(project, message, title, getErrorIcon())

    @JvmStatic fun showYesNoDialog(project: Project?, message: String, title: String, icon: Icon?): Int =
        showYesNoDialog(project, message, title, "Sí", "No", icon)

    @JvmStatic fun showYesNoDialog(project: Project?, message: String, title: String, yesText: String, noText: String, icon: Icon?): Int =
        if (options(message, title, icon, JOptionPane.QUESTION_MESSAGE, arrayOf(yesText, noText)) == 0) YES else NO

    @JvmStatic fun showYesNoCancelDialog(
        project: Project?, message: String, title: String, yes: String, no: String, cancel: String, icon: Icon?,
    ): Int = when (options(message, title, icon, JOptionPane.QUESTION_MESSAGE, arrayOf(yes, no, cancel))) {
        0 -> YES
        1 -> NO
        else -> CANCEL
    }

    @JvmStatic fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?): String? =
        showInputDialog(project, message, title, icon, null, null)

    /** Null when cancelled; the validator, if any, must accept the text before the dialog closes. */
    @JvmStatic fun showInputDialog(
        project: Project?, message: String, title: String, icon: Icon?, initialValue: String?, validator: InputValidator?,
    ): String? = onEdt {
        var value = initialValue
        // checkInput never disables OK as it does in IntelliJ's input dialog; a text that canClose
        // rejects just reopens the dialog holding that text.
        do {
            value = JOptionPane.showInputDialog(parent(), message, title, JOptionPane.QUESTION_MESSAGE, icon, null, value) as String?
        } while (value != null && validator?.canClose(value) == false)
        value
    }

    @JvmStatic fun showMultilineInputDialog(
        project: Project?, message: String, title: String, initialText: String?, icon: Icon?, validator: InputValidator?,
    ): String? = onEdt {
        val area = JTextArea(initialText.orEmpty(), 8, 60)
        val scroll = JScrollPane(area).apply { preferredSize = Dimension(560, 180) }
        val panel = JPanel(java.awt.BorderLayout(0, 6)).apply { add(JLabel(message), java.awt.BorderLayout.NORTH); add(scroll) }
        var value: String?
        do {
            val r = JOptionPane.showConfirmDialog(parent(), panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, icon)
            value = if (r == JOptionPane.OK_OPTION) area.text else null
        } while (value != null && validator?.canClose(value) == false)
        value
    }

    /** An editable combo box over [values]; returns the chosen or typed text, or null when cancelled. */
    @JvmStatic fun showEditableChooseDialog(
        message: String, title: String, icon: Icon?, values: Array<String>, initialValue: String, validator: InputValidator?,
    ): String? = onEdt {
        val combo = JComboBox(values).apply { isEditable = true; selectedItem = initialValue }
        val panel = JPanel(java.awt.BorderLayout(0, 6)).apply { add(JLabel(message), java.awt.BorderLayout.NORTH); add(combo) }
        var value: String?
        do {
            val r = JOptionPane.showConfirmDialog(parent(), panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon)
            value = if (r == JOptionPane.OK_OPTION) (combo.editor.item ?: combo.selectedItem)?.toString().orEmpty() else null
        } while (value != null && validator?.canClose(value) == false)
        value
    }
}
