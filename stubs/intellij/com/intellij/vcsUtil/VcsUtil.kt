// Stand-in for the IntelliJ Platform API (not the IDE's code): VCS path helpers.
package com.intellij.vcsUtil

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vfs.VirtualFile

object VcsUtil {
    @JvmStatic fun getFilePath(file: VirtualFile): FilePath = FilePath(file.path, file)
}
