// Stand-in for the IntelliJ Platform API (not the IDE's code): runs a command line as a real
// process and streams its stdout/stderr text to listeners from reader threads.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The process starts when the handler is made (throws ExecutionException if it can't); output is
 * read from [startNotify] on. Nothing writes to the process input, so it is closed at once.
 */
open class OSProcessHandler(private val commandLine: GeneralCommandLine) {
    val process: Process = commandLine.createProcess().also { p -> runCatching { p.outputStream.close() } }
    private val listeners = CopyOnWriteArrayList<ProcessListener>()
    private val started = AtomicBoolean()
    private val terminated = CountDownLatch(1)
    private val notifyLock = Any()

    /** Null until the process has ended and all its output was delivered. */
    @Volatile var exitCode: Int? = null
        private set
    val isProcessTerminated: Boolean get() = terminated.count == 0L

    fun addProcessListener(listener: ProcessListener) { listeners += listener }
    fun removeProcessListener(listener: ProcessListener) { listeners -= listener }

    fun startNotify() {
        if (!started.compareAndSet(false, true)) return
        fire { it.startNotified(ProcessEvent(this)) }
        val readers = listOf(
            reader(process.inputStream, ProcessOutputTypes.STDOUT),
            reader(process.errorStream, ProcessOutputTypes.STDERR),
        )
        thread(isDaemon = true, name = "process waiter: ${commandLine.exePath}") {
            val code = process.waitFor()
            // After exit the pipes hold only what is left to read; a leftover child still holding
            // them open does not keep the handler from terminating for more than a few seconds.
            val deadline = System.currentTimeMillis() + 3_000
            readers.forEach { it.join((deadline - System.currentTimeMillis()).coerceAtLeast(1)) }
            exitCode = code
            fire { it.processTerminated(ProcessEvent(this, exitCode = code)) }
            terminated.countDown()
        }
    }

    private fun reader(stream: InputStream, type: Key<*>): Thread =
        thread(isDaemon = true, name = "process reader ($type): ${commandLine.exePath}") {
            runCatching {
                InputStreamReader(stream, commandLine.charset).use { r ->
                    val buf = CharArray(8192)
                    while (true) {
                        val n = r.read(buf)
                        if (n < 0) break
                        if (n > 0 && !isProcessTerminated) {
                            val text = String(buf, 0, n)
                            fire { it.onTextAvailable(ProcessEvent(this, text), type) }
                        }
                    }
                }
            }
        }

    /** Listeners are called one at a time, in the order the text was read. */
    private fun fire(call: (ProcessListener) -> Unit) = synchronized(notifyLock) {
        listeners.forEach { l -> runCatching { call(l) }.onFailure { LOG.error("Process listener failed", it) } }
    }

    /** Waits until the process ended and its output was delivered; false if [timeoutMs] passed first. */
    fun waitFor(timeoutMs: Long): Boolean = terminated.await(timeoutMs, TimeUnit.MILLISECONDS)

    fun waitFor(): Boolean { terminated.await(); return true }

    /** Kills the process and its child processes, then waits briefly for the output to be delivered. */
    fun destroyProcess() {
        runCatching { process.descendants().forEach { it.destroyForcibly() } }
        process.destroyForcibly()
        if (started.get()) terminated.await(3, TimeUnit.SECONDS)
    }

    private companion object {
        val LOG = Logger.getInstance(OSProcessHandler::class.java)
    }
}
