// Stand-in for the IntelliJ Platform API (not the IDE's code): runs an action (update, then
// perform when enabled); custom-component actions supply their own toolbar widget.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import java.awt.event.InputEvent
import javax.swing.JComponent

object ActionUtil {
    @JvmStatic
    fun invokeAction(action: AnAction, dataContext: DataContext, place: String, inputEvent: InputEvent?, onDone: Runnable?) {
        val presentation = Presentation().also { it.copyFrom(action.templatePresentation) }
        val e = AnActionEvent(dataContext, presentation, place)
        action.update(e)
        if (presentation.isEnabled) action.actionPerformed(e)
        onDone?.run()
    }
}

interface CustomComponentAction {
    fun createCustomComponent(presentation: Presentation, place: String): JComponent
}
