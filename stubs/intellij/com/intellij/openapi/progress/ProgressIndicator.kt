// Stand-in for the IntelliJ Platform API (not the IDE's code): the progress state of a running
// task (texts, fraction, cancellation), written from the task's thread.
package com.intellij.openapi.progress

interface ProgressIndicator {
    var text: String?
    var text2: String?
    var fraction: Double
    var isIndeterminate: Boolean
    val isCanceled: Boolean
    fun cancel()
}

/** Plain thread-safe indicator; nothing draws it. */
open class ProgressIndicatorBase : ProgressIndicator {
    @Volatile override var text: String? = null
    @Volatile override var text2: String? = null
    @Volatile override var fraction: Double = 0.0
    @Volatile override var isIndeterminate: Boolean = true
    @Volatile override var isCanceled: Boolean = false
        protected set
    override fun cancel() { isCanceled = true }
}
