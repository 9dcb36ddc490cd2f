// Stand-in for the IntelliJ Platform API (not the IDE's code): a modal dialog with OK / Cancel
// whose doValidate() message is shown under the content and keeps it open.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.WindowConstants

/** A validation problem: its message is shown to the user and [component] gets the focus. */
class ValidationInfo(val message: String, val component: JComponent?) {
    constructor(message: String) : this(message, null)
}

abstract class DialogWrapper(@Suppress("UNUSED_PARAMETER") project: Project?) {
    private val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    private val dialog = JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL)
    private val errorLabel = JLabel(" ").apply { foreground = Color(0xCC, 0x33, 0x33) }

    var exitCode: Int = CANCEL_EXIT_CODE
        private set
    val isOK: Boolean get() = exitCode == OK_EXIT_CODE

    var title: String
        get() = dialog.title.orEmpty()
        set(value) { dialog.title = value }

    /** Builds the window from [createCenterPanel]; subclasses call it at the end of their init. */
    protected fun init() {
        val ok = JButton("Aceptar").apply { addActionListener { okPressed() } }
        val cancel = JButton("Cancelar").apply { addActionListener { doCancelAction() } }
        val south = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(8, 0, 0, 0)
            add(errorLabel, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply { add(ok); add(cancel) }, BorderLayout.EAST)
        }
        dialog.contentPane = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(10, 12, 10, 12)
            createCenterPanel()?.let { add(it, BorderLayout.CENTER) }
            add(south, BorderLayout.SOUTH)
        }
        dialog.rootPane.defaultButton = ok
        dialog.rootPane.registerKeyboardAction({ doCancelAction() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = doCancelAction()
        })
        dialog.pack()
    }

    protected abstract fun createCenterPanel(): JComponent?

    /** The problem that blocks OK, or null when the input is valid. */
    protected open fun doValidate(): ValidationInfo? = null

    private fun okPressed() {
        val info = doValidate()
        if (info != null) {
            errorLabel.text = "⚠ " + info.message
            info.component?.requestFocusInWindow()
            return
        }
        errorLabel.text = " "
        doOKAction()
    }

    protected open fun doOKAction() = close(OK_EXIT_CODE)

    open fun doCancelAction() = close(CANCEL_EXIT_CODE)

    fun close(exitCode: Int) {
        this.exitCode = exitCode
        dialog.isVisible = false
        dialog.dispose()
    }

    /** Shows the dialog and waits until it is closed. */
    fun show() {
        dialog.setLocationRelativeTo(owner)
        dialog.isVisible = true
    }

    fun showAndGet(): Boolean {
        show()
        return isOK
    }

    companion object {
        const val OK_EXIT_CODE = 0
        const val CANCEL_EXIT_CODE = 1
    }
}
