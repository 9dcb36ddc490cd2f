// Stand-in for the IntelliJ Platform API (not the IDE's code): adds to how a project-tree row is shown.
package com.intellij.ide.projectView

interface ProjectViewNodeDecorator {
    fun decorate(node: ProjectViewNode<*>, data: PresentationData)
}
