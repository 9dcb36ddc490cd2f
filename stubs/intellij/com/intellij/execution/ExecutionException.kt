// Stand-in for the IntelliJ Platform API (not the IDE's code): a process that could not be started.
package com.intellij.execution

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
