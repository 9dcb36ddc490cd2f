// Stand-in for the IntelliJ Platform API (not the IDE's code): an action with its presentation,
// updated and performed against the data of the place it is invoked from.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

class Presentation {
    var text: String? = null
    var description: String? = null
    var icon: Icon? = null
    var isEnabled = true
    var isVisible = true
    var isEnabledAndVisible: Boolean
        get() = isEnabled && isVisible
        set(value) { isEnabled = value; isVisible = value }

    fun copyFrom(other: Presentation) {
        text = other.text; description = other.description; icon = other.icon
        isEnabled = other.isEnabled; isVisible = other.isVisible
    }
}

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
    val templatePresentation = Presentation().also { it.text = text; it.description = description; it.icon = icon }

    open fun update(e: AnActionEvent) {}
    abstract fun actionPerformed(e: AnActionEvent)
    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String) {
    val project: Project? get() = getData(CommonDataKeys.PROJECT)
    fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)
}
