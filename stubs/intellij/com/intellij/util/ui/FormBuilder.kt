// Stand-in for the IntelliJ Platform API (not the IDE's code): builds a two-column form (labels on
// the left, fields on the right) row by row.
package com.intellij.util.ui

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

class FormBuilder private constructor() {
    private val form = JPanel(GridBagLayout())
    private var row = 0
    private var finished = false

    private fun put(c: JComponent, column: Int, span: Int, top: Int = 2) {
        form.add(c, GridBagConstraints().apply {
            gridx = column; gridy = row; gridwidth = span
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
            weightx = if (column == 0 && span == 1) 0.0 else 1.0
            insets = Insets(top, 0, 2, if (column == 0 && span == 1) 8 else 0)
        })
    }

    fun addLabeledComponent(label: String, component: JComponent) = apply {
        put(JLabel(label), 0, 1); put(component, 1, 1); row++
    }

    fun addComponent(component: JComponent) = apply { put(component, 0, 2); row++ }

    fun addComponentToRightColumn(component: JComponent) = apply { put(component, 1, 1); row++ }

    fun addSeparator() = apply { put(JSeparator(), 0, 2, top = 8); row++ }

    /** The form; a filler row below keeps the rows at the top. */
    val panel: JPanel
        get() {
            if (!finished) {
                finished = true
                form.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply {
                    gridx = 0; gridy = row; gridwidth = 2; weighty = 1.0; fill = GridBagConstraints.BOTH
                })
            }
            return form
        }

    companion object {
        @JvmStatic fun createFormBuilder() = FormBuilder()
    }
}
