// Stand-in for the IntelliJ Platform API (not the IDE's code): a version control system, by name.
package com.intellij.openapi.vcs

open class AbstractVcs(val name: String) {
    override fun toString() = name
}
