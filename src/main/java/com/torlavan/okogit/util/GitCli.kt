/*
 * Runs git and other commands as subprocesses in a given working directory, decoding output as
 * UTF-8. The git overloads prepend "git" and delegate to exec, which blocks and captures all
 * output with a timeout. execStreaming instead starts the process, buffers text events and hands
 * each complete line to a callback, returning the exit code or -1.
 */
package com.torlavan.okogit.util

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.util.Key
import java.nio.charset.StandardCharsets

/** Ejecuta `git` como subproceso. */
object GitCli {

    /** [args] sin el binario `git` (p. ej. `rev-parse`, `HEAD`). */
    fun git(workDir: String, args: Array<String>, timeoutMs: Int = 60_000): ProcessOutput =
        exec(workDir, listOf("git") + args, timeoutMs)

    /**
     * Both overloads compile to the same JVM signature (String, String[], int), so this one needs
     * a distinct JVM name.
     */
    @JvmName("gitVararg")
    fun git(workDir: String, vararg args: String, timeoutMs: Int = 60_000): ProcessOutput = git(workDir, arrayOf(*args), timeoutMs)

    fun exec(workDir: String, command: List<String>, timeoutMs: Int = 120_000): ProcessOutput {
        val cmd = GeneralCommandLine(command)
            .withWorkDirectory(workDir)
            .withCharset(StandardCharsets.UTF_8)
        return CapturingProcessHandler(cmd).runProcess(timeoutMs)
    }

    /** Streaming por líneas (stdout+stderr combinados). */
    fun execStreaming(
        workDir: String,
        command: List<String>,
        timeoutMs: Int = 10 * 60_000,
        onLine: (String) -> Unit,
    ): Int {
        val cmd = GeneralCommandLine(command)
            .withWorkDirectory(workDir)
            .withCharset(StandardCharsets.UTF_8)
        val handler = OSProcessHandler(cmd)
        // Acumula la salida y emite las líneas completas en cada evento.
        val buf = StringBuilder()

        // Emits every complete line and strips a trailing carriage return, so for a buffer
        // "a\r\nb" it emits "a" and keeps "b" until a later newline or the final flush; the lock
        // is held during the callbacks.
        fun flush(buf: StringBuilder, finalFlush: Boolean) {
            synchronized(buf) {
                var nl = buf.indexOf("\n")
                while (nl >= 0) {
                    val line = buf.substring(0, nl).removeSuffix("\r")
                    onLine(line)
                    buf.delete(0, nl + 1)
                    nl = buf.indexOf("\n")
                }
                // A last fragment with no newline is emitted as its own line only on the final
                // flush.
                if (finalFlush && buf.isNotEmpty()) {
                    onLine(buf.toString())
                    buf.setLength(0)
                }
            }
        }

        handler.addProcessListener(object : ProcessListener {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                // Appends under the same lock that flush uses, because text events may arrive on
                // other threads.
                synchronized(buf) { buf.append(event.text) }
                flush(buf, finalFlush = false)
            }
        })
        handler.startNotify()
        val finished = handler.waitFor(timeoutMs.toLong())
        // On timeout the process is killed, but buffered text is still delivered before returning
        // -1.
        if (!finished) {
            handler.destroyProcess()
            flush(buf, finalFlush = true)
            return -1
        }
        flush(buf, finalFlush = true)
        // A null exit code is reported as -1, the same value as a timeout.
        return handler.exitCode ?: -1
    }
}
