// Stand-in for the IntelliJ Platform API (not the IDE's code): runs a process to the end (or to
// a timeout, killing it) and collects its stdout, stderr and exit code.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.Key

class CapturingProcessHandler(commandLine: GeneralCommandLine) : OSProcessHandler(commandLine) {
    private val out = StringBuilder()
    private val err = StringBuilder()

    init {
        addProcessListener(object : ProcessListener {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                val sb = if (outputType == ProcessOutputTypes.STDERR) err else out
                synchronized(sb) { sb.append(event.text) }
            }
        })
    }

    /** Runs the process; a [timeoutMs] of zero or less waits without limit. */
    fun runProcess(timeoutMs: Int): ProcessOutput {
        startNotify()
        val finished = if (timeoutMs <= 0) waitFor() else waitFor(timeoutMs.toLong())
        if (!finished) destroyProcess()
        return ProcessOutput(
            stdout = synchronized(out) { out.toString() },
            stderr = synchronized(err) { err.toString() },
            exitCode = if (finished) exitCode ?: -1 else -1,
            isTimeout = !finished,
        )
    }

    fun runProcess(): ProcessOutput = runProcess(0)
}
