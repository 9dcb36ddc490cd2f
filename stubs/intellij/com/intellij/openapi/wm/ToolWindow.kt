// Stand-in for the IntelliJ Platform API (not the IDE's code): a tool window: a title bar (its id
// and title actions as small buttons) over the tabs of its ContentManager.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

enum class ToolWindowContentUiType { TABBED, COMBO }

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindow(val id: String, private val project: Project) {
    val contentManager = ContentManager()
    val disposable: Disposable = Disposable { contentManager.disposeContents() }.also { Disposer.register(project, it) }
    private val titleActions = JPanel(FlowLayout(FlowLayout.RIGHT, 2, 0)).apply { isOpaque = false }

    val component: JComponent = JPanel(BorderLayout()).apply {
        add(JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(2, 6, 2, 2)
            add(JLabel(id).apply { font = font.deriveFont(Font.BOLD) }, BorderLayout.WEST)
            add(titleActions, BorderLayout.EAST)
        }, BorderLayout.NORTH)
        add(contentManager.component, BorderLayout.CENTER)
    }

    /**
     * The Runnable is never run in this stub, unlike the IntelliJ ToolWindow, which calls it once
     * the UI type has changed.
     */
    fun setContentUiType(type: ToolWindowContentUiType, dataContext: Runnable?) {
        contentManager.combo = type == ToolWindowContentUiType.COMBO
    }

    fun setTitleActions(actions: List<AnAction>) {
        titleActions.removeAll()
        for (action in actions) {
            val p = action.templatePresentation
            titleActions.add((action as? CustomComponentAction)?.createCustomComponent(Presentation().also { it.copyFrom(p) }, ActionPlaces.TOOLWINDOW_TITLE)
                ?: JButton(if (p.icon == null) p.text else null, p.icon).apply {
                    toolTipText = listOfNotNull(p.text, p.description).joinToString(" — ")
                    isFocusable = false
                    border = BorderFactory.createEmptyBorder(2, 4, 2, 4)
                    isContentAreaFilled = false
                    addActionListener {
                        ActionUtil.invokeAction(action, SimpleDataContext.getProjectContext(project), ActionPlaces.TOOLWINDOW_TITLE, null, null)
                    }
                })
        }
        titleActions.revalidate(); titleActions.repaint()
    }
}
