// Stand-in for the IntelliJ Platform API (not the IDE's code): a folder found to be the root of a VCS working tree.
package com.intellij.openapi.vcs

import com.intellij.openapi.vfs.VirtualFile

class VcsRoot(val vcs: AbstractVcs?, val path: VirtualFile?)
