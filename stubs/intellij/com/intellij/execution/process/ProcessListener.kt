// Stand-in for the IntelliJ Platform API (not the IDE's code): events a process handler sends
// while its process runs: start, each piece of output text, termination.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

class ProcessEvent(val processHandler: OSProcessHandler, val text: String = "", val exitCode: Int = 0)

interface ProcessListener {
    fun startNotified(event: ProcessEvent) {}
    fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
    fun processTerminated(event: ProcessEvent) {}
}

object ProcessOutputTypes {
    @JvmField val STDOUT = Key<Any>("stdout")
    @JvmField val STDERR = Key<Any>("stderr")
    @JvmField val SYSTEM = Key<Any>("system")
}
