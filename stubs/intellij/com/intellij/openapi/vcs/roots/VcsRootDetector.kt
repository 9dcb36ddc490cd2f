// Stand-in for the IntelliJ Platform API (not the IDE's code): finds the Git roots under the
// project folder: the folder itself and every nested directory with a `.git` entry (a directory,
// or a file as in submodules), skipping .git, .idea, target and node_modules.
package com.intellij.openapi.vcs.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.AbstractVcs
import com.intellij.openapi.vcs.VcsRoot
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class VcsRootDetector(private val project: Project) {
    fun detect(): Collection<VcsRoot> {
        val base = project.basePath?.let { File(it) } ?: return emptyList()
        val out = ArrayList<VcsRoot>()
        fun walk(dir: File) {
            if (File(dir, ".git").exists()) out += VcsRoot(GIT, VirtualFile(dir.path))
            dir.listFiles()?.sortedBy { it.name }?.forEach { f ->
                if (f.isDirectory && f.name !in SKIP && !java.nio.file.Files.isSymbolicLink(f.toPath())) walk(f)
            }
        }
        walk(base)
        return out
    }

    companion object {
        private val SKIP = setOf(".git", ".idea", "target", "node_modules")
        private val GIT = AbstractVcs("Git")
        @JvmStatic fun getInstance(project: Project): VcsRootDetector = project.getService(VcsRootDetector::class.java)
    }
}
