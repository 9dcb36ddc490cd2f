// Stand-in for the IntelliJ Platform API (not the IDE's code): a named logger writing to stderr.
package com.intellij.openapi.diagnostic

import java.time.LocalTime

class Logger private constructor(private val name: String) {
    /**
     * Debug lines always print here, while IntelliJ's Logger drops them unless debug is enabled.
     */
    fun debug(message: String?, t: Throwable? = null) = log("DEBUG", message, t)
    fun info(message: String?, t: Throwable? = null) = log("INFO", message, t)
    fun warn(message: String?, t: Throwable? = null) = log("WARN", message, t)
    fun error(message: String?, t: Throwable? = null) = log("ERROR", message, t)

    private fun log(level: String, message: String?, t: Throwable?) = synchronized(System.err) {
        System.err.println("${LocalTime.now()} $level [$name] ${message.orEmpty()}")
        t?.printStackTrace()
    }

    companion object {
        @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger(cls.name.substringAfterLast('.'))
        @JvmStatic fun getInstance(name: String): Logger = Logger(name)
    }
}
