// Stand-in for the IntelliJ Platform API (not the IDE's code): a list in a scroll pane with a
// small add / edit / remove toolbar above it.
package com.intellij.ui

import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel

/**
 * The runnable gets the clicked JButton here, whereas IntelliJ passes an AnActionButton.
 */
fun interface AnActionButtonRunnable {
    fun run(button: JComponent)
}

class ToolbarDecorator private constructor(private val list: JList<*>) {
    private var add: AnActionButtonRunnable? = null
    private var edit: AnActionButtonRunnable? = null
    private var remove: AnActionButtonRunnable? = null

    fun setAddAction(action: AnActionButtonRunnable) = apply { add = action }
    fun setEditAction(action: AnActionButtonRunnable) = apply { edit = action }
    fun setRemoveAction(action: AnActionButtonRunnable) = apply { remove = action }

    fun createPanel(): JPanel {
        val bar = JPanel(FlowLayout(FlowLayout.LEFT, 2, 2))
        val needsSelection = mutableListOf<JButton>()
        // Each action becomes a plain JButton with a text glyph, unlike IntelliJ's decorator,
        // which builds an action toolbar with icons. An action that was never set adds no button.
        fun button(text: String, tip: String, action: AnActionButtonRunnable?, selection: Boolean) {
            action ?: return
            val b = JButton(text).apply { toolTipText = tip; isFocusable = false; margin = java.awt.Insets(1, 6, 1, 6) }
            b.addActionListener { action.run(b) }
            if (selection) needsSelection += b
            bar.add(b)
        }
        button("+", "Añadir", add, false)
        button("✎", "Editar", edit, true)
        button("−", "Quitar", remove, true)
        val sync = { needsSelection.forEach { it.isEnabled = list.selectedIndex >= 0 } }
        list.addListSelectionListener { sync() }
        list.model.addListDataListener(object : javax.swing.event.ListDataListener {
            override fun intervalAdded(e: javax.swing.event.ListDataEvent?) = sync()
            override fun intervalRemoved(e: javax.swing.event.ListDataEvent?) = sync()
            override fun contentsChanged(e: javax.swing.event.ListDataEvent?) = sync()
        })
        sync()
        return JPanel(BorderLayout()).apply {
            add(bar, BorderLayout.NORTH)
            add(JBScrollPane(list), BorderLayout.CENTER)
        }
    }

    companion object {
        @JvmStatic fun createDecorator(list: JList<*>): ToolbarDecorator = ToolbarDecorator(list)
    }
}
