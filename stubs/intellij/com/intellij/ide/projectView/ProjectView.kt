// Stand-in for the IntelliJ Platform API (not the IDE's code): the project tree; refresh() runs
// the repaint hooks the host registered with addRefreshListener.
package com.intellij.ide.projectView

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class ProjectView {
    private val refreshListeners = CopyOnWriteArrayList<Runnable>()

    /** Host hook: [listener] runs on every refresh(), on the caller's thread (OkoGit calls it on the EDT). */
    fun addRefreshListener(listener: Runnable) { refreshListeners += listener }

    fun refresh() = refreshListeners.forEach { it.run() }

    companion object {
        @JvmStatic fun getInstance(project: Project): ProjectView = project.getService(ProjectView::class.java)
    }
}
