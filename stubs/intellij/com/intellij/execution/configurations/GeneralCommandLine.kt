// Stand-in for the IntelliJ Platform API (not the IDE's code): a program with its arguments,
// working folder and output charset, started as a real operating-system process.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionException
import java.io.File
import java.io.IOException
import java.nio.charset.Charset

class GeneralCommandLine(command: List<String>) {
    val exePath: String = command.firstOrNull() ?: ""
    val parameters: List<String> = command.drop(1)
    var workDirectory: File? = null
    /** Charset the process handlers use to decode the process output. */
    var charset: Charset = Charset.defaultCharset()

    fun withWorkDirectory(path: String?) = apply { workDirectory = path?.let { File(it) } }
    fun withCharset(charset: Charset) = apply { this.charset = charset }

    val commandLineString: String get() = (listOf(exePath) + parameters).joinToString(" ")

    /** Starts the process, inheriting this process's environment. */
    fun createProcess(): Process {
        if (exePath.isEmpty()) throw ExecutionException("No program to run")
        val dir = workDirectory
        if (dir != null && !dir.isDirectory) throw ExecutionException("Cannot start process, the working directory '$dir' does not exist")
        return try {
            ProcessBuilder(listOf(exePath) + parameters).directory(dir).start()
        } catch (e: IOException) {
            throw ExecutionException(e.message ?: "Cannot run program \"$exePath\"", e)
        }
    }

    override fun toString() = commandLineString
}
