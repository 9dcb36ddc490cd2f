// Stand-in for the IntelliJ Platform API (not the IDE's code): choosing a file or folder with a
// JFileChooser.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.KeyboardFocusManager
import java.io.File
import javax.swing.JFileChooser

open class FileChooserDescriptor(val chooseFiles: Boolean, val chooseFolders: Boolean) {
    var title: String? = null

    fun withTitle(title: String): FileChooserDescriptor = apply { this.title = title }
}

object FileChooserDescriptorFactory {
    @JvmStatic fun createSingleFileDescriptor() = FileChooserDescriptor(chooseFiles = true, chooseFolders = false)
    @JvmStatic fun createSingleFolderDescriptor() = FileChooserDescriptor(chooseFiles = false, chooseFolders = true)
}

object FileChooser {
    /** The chosen file, or null when cancelled; the chooser opens at [toSelect]. */
    @JvmStatic fun chooseFile(descriptor: FileChooserDescriptor, @Suppress("UNUSED_PARAMETER") project: Project?, toSelect: VirtualFile?): VirtualFile? {
        // toSelect only decides the folder the chooser opens in, where IntelliJ also preselects
        // that file; the project is ignored, so the active window is the parent.
        val chooser = JFileChooser(toSelect?.path?.let { File(it) }).apply {
            dialogTitle = descriptor.title
            fileSelectionMode = when {
                descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
                descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
                else -> JFileChooser.FILES_ONLY
            }
        }
        val parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null
        return chooser.selectedFile?.let { LocalFileSystem.getInstance().findFileByPath(it.absolutePath) }
    }
}
