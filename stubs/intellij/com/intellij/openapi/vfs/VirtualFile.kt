// Stand-in for the IntelliJ Platform API (not the IDE's code): a file on the local disk.
// A refresh re-reads the state components of open projects whose storage file changed.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.io.File

class VirtualFile(val path: String) {
    private val file get() = File(path)
    val name: String get() = file.name
    val isDirectory: Boolean get() = file.isDirectory
    val parent: VirtualFile? get() = file.parentFile?.let { VirtualFile(it.path) }
    val presentableUrl: String get() = path
    fun exists() = file.exists()
    fun findChild(name: String): VirtualFile? = File(file, name).takeIf { it.exists() }?.let { VirtualFile(it.path) }
    val children: Array<VirtualFile> get() = file.listFiles()?.sortedBy { it.name }?.map { VirtualFile(it.path) }?.toTypedArray() ?: emptyArray()

    /**
     * The recursive flag is ignored here, unlike IntelliJ, where it decides whether children are
     * refreshed.
     */
    fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable? = null) {
        val work = Runnable {
            Project.OPEN.forEach { p -> if (!p.isDisposed) p.reloadChangedState() }
            postRunnable?.let { ApplicationManager.getApplication().invokeLater(it) }
        }
        if (asynchronous) ApplicationManager.getApplication().executeOnPooledThread(work) else work.run()
    }

    override fun equals(other: Any?) = other is VirtualFile && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = path
}

class LocalFileSystem private constructor() {
    fun findFileByPath(path: String): VirtualFile? = File(path).takeIf { it.exists() }?.let { VirtualFile(it.absoluteFile.normalize().path) }
    /**
     * This looks the path up without first refreshing it, unlike the IntelliJ LocalFileSystem.
     */
    fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
    fun findFileByIoFile(file: File): VirtualFile? = findFileByPath(file.path)

    companion object {
        private val fs = LocalFileSystem()
        @JvmStatic fun getInstance() = fs
    }
}
