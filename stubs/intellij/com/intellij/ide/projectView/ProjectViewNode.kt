// Stand-in for the IntelliJ Platform API (not the IDE's code): a project-tree node for a file or
// folder; the host builds one per row with ProjectViewNode<VirtualFile>(project, file).
package com.intellij.ide.projectView

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class ProjectViewNode<T>(project: Project, file: VirtualFile) {
    val project: Project? = project
    val virtualFile: VirtualFile? = file
    open val name: String? get() = virtualFile?.name
}
