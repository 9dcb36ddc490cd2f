// Stand-in for the IntelliJ Platform API (not the IDE's code): stacks the children top to bottom,
// each as wide as the container, with a gap between them.
package com.intellij.ui.components.panels

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

class VerticalLayout(private val gap: Int) : LayoutManager {
    override fun addLayoutComponent(name: String?, comp: Component?) {}
    override fun removeLayoutComponent(comp: Component?) {}

    private fun size(parent: Container, pick: (Component) -> Dimension): Dimension {
        val visible = parent.components.filter { it.isVisible }
        val ins = parent.insets
        val w = visible.maxOfOrNull { pick(it).width } ?: 0
        val h = visible.sumOf { pick(it).height } + gap * (visible.size - 1).coerceAtLeast(0)
        return Dimension(w + ins.left + ins.right, h + ins.top + ins.bottom)
    }

    override fun preferredLayoutSize(parent: Container) = size(parent) { it.preferredSize }
    override fun minimumLayoutSize(parent: Container) = size(parent) { it.minimumSize }

    override fun layoutContainer(parent: Container) {
        val ins = parent.insets
        val width = parent.width - ins.left - ins.right
        var y = ins.top
        for (c in parent.components.filter { it.isVisible }) {
            val h = c.preferredSize.height
            c.setBounds(ins.left, y, width, h)
            y += h + gap
        }
    }
}
