/*
 * Toolbar action that shows fixed text as a grey, padded label instead of a button; triggering it
 * does nothing.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import javax.swing.JComponent

/** Etiqueta de versión como título de acción no-interactable. */
internal class VersionLabelAction(private val text: String) : AnAction(), CustomComponentAction {
    /**
     * Empty body: the label has no click behaviour, so nothing runs.
     */
    override fun actionPerformed(e: AnActionEvent) {}
    /**
     * Each call builds a new label with horizontal padding of 6, scaled by JBUI.
     */
    override fun createCustomComponent(presentation: Presentation, place: String): JComponent =
        JBLabel(text).apply {
            border = JBUI.Borders.empty(0, 6)
            foreground = JBColor.GRAY
            toolTipText = "Versión de OkoGit instalada"
        }
}
