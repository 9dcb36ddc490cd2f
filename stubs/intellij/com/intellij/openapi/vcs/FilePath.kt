// Stand-in for the IntelliJ Platform API (not the IDE's code): a path on disk as the VCS layer names it.
package com.intellij.openapi.vcs

import com.intellij.openapi.vfs.VirtualFile

class FilePath(val path: String, val virtualFile: VirtualFile?) {
    override fun equals(other: Any?) = other is FilePath && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = path
}
