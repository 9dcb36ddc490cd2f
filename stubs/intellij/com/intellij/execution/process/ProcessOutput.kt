// Stand-in for the IntelliJ Platform API (not the IDE's code): what a finished process printed
// and how it ended.
package com.intellij.execution.process

class ProcessOutput(
    val stdout: String,
    val stderr: String,
    /** The process's exit code, or -1 when it was killed after a timeout. */
    val exitCode: Int,
    val isTimeout: Boolean = false,
) {
    override fun toString() = "ProcessOutput(exitCode=$exitCode, isTimeout=$isTimeout, stdout=${stdout.length} chars, stderr=${stderr.length} chars)"
}
