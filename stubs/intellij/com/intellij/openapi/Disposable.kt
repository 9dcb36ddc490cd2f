// Stand-in for the IntelliJ Platform API (not the IDE's code): only what OkoGit calls.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
