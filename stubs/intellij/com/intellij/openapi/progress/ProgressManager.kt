// Stand-in for the IntelliJ Platform API (not the IDE's code): starts tasks on the application's
// pooled threads and reports their end on the Swing event thread.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager

class ProgressManager private constructor() {
    /**
     * Runs [task].run on a pooled thread, then on the event thread exactly one of onSuccess,
     * onCancel (indicator canceled) or onThrowable (run threw), followed by onFinished.
     */
    fun run(task: Task) {
        val indicator = ProgressIndicatorBase()
        val app = ApplicationManager.getApplication()
        app.executeOnPooledThread {
            val error = try { task.run(indicator); null } catch (t: Throwable) { t }
            app.invokeLater {
                try {
                    when {
                        indicator.isCanceled -> task.onCancel()
                        error != null -> task.onThrowable(error)
                        else -> task.onSuccess()
                    }
                } finally {
                    task.onFinished()
                }
            }
        }
    }

    companion object {
        private val instance = ProgressManager()
        @JvmStatic fun getInstance(): ProgressManager = instance
    }
}
