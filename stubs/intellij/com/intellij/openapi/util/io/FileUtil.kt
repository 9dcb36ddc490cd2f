// Stand-in for the IntelliJ Platform API (not the IDE's code): file path helpers.
package com.intellij.openapi.util.io

object FileUtil {
    /** The path with forward slashes as separators. */
    @JvmStatic fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
}
