// Stand-in for the IntelliJ Platform API (not the IDE's code): the application with its
// event thread (Swing's), a pool of background threads and application-level services.
package com.intellij.openapi.application

import com.intellij.openapi.components.ServiceContainer
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

class ModalityState private constructor() {
    companion object {
        @JvmStatic fun any() = ModalityState()
        @JvmStatic fun defaultModalityState() = ModalityState()
        @JvmStatic fun nonModal() = ModalityState()
        @JvmStatic fun stateForComponent(@Suppress("UNUSED_PARAMETER") c: java.awt.Component) = ModalityState()
    }
}

class Application internal constructor() {
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "OkoGit pool").apply { isDaemon = true } }
    internal val services = ServiceContainer(null)

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
    /**
     * The modality state is ignored, so the runnable runs on the next Swing event turn even while
     * a modal dialog is open. The IDE would hold it back until the dialog closes.
     */
    fun invokeLater(runnable: Runnable, @Suppress("UNUSED_PARAMETER") state: ModalityState) = SwingUtilities.invokeLater(runnable)
    fun invokeAndWait(runnable: Runnable) {
        if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)
    }
    fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)
    val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
    fun <T : Any> getService(cls: Class<T>): T = services.get(cls)
    /** Writes every application-level state component to its file. */
    fun saveSettings() = services.saveAll()
}

object ApplicationManager {
    private val app: Application by lazy {
        Application().also { a -> Runtime.getRuntime().addShutdownHook(Thread { runCatching { a.saveSettings() } }) }
    }
    @JvmStatic fun getApplication(): Application = app
}
