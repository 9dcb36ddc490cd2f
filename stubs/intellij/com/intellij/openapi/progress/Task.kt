// Stand-in for the IntelliJ Platform API (not the IDE's code): a unit of work whose run() goes on
// a background thread and whose callbacks come back on the UI thread.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

abstract class Task(private val myProject: Project?, val title: String, val isCancellable: Boolean) {
    /** The task's project; only tasks made with one may ask for it. */
    val project: Project get() = checkNotNull(myProject) { "Task '$title' has no project" }

    abstract fun run(indicator: ProgressIndicator)
    open fun onSuccess() {}
    open fun onCancel() {}
    open fun onThrowable(error: Throwable) { LOG.error("Task '$title' failed", error) }
    open fun onFinished() {}

    abstract class Backgroundable @JvmOverloads constructor(
        project: Project?,
        title: String,
        canBeCancelled: Boolean = true,
    ) : Task(project, title, canBeCancelled)

    private companion object {
        val LOG = Logger.getInstance(Task::class.java)
    }
}
