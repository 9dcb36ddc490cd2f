// Stand-in for the IntelliJ Platform API (not the IDE's code): a combo box and a text field with
// a "…" browse button.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField

open class ComboBox<E>(items: Array<E>) : JComboBox<E>(items)

/** The button's listeners are the ones added with [addActionListener]. */
class TextFieldWithBrowseButton(val textField: JTextField) : JPanel(BorderLayout(2, 0)) {
    private val button = JButton("…")

    init {
        add(textField, BorderLayout.CENTER)
        add(button, BorderLayout.EAST)
    }

    var text: String
        get() = textField.text
        set(value) { textField.text = value }

    fun addActionListener(listener: ActionListener) = button.addActionListener(listener)

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        textField.isEnabled = enabled
        button.isEnabled = enabled
    }
}
