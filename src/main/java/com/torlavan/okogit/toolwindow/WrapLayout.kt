package com.torlavan.okogit.toolwindow

import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JViewport
import javax.swing.SwingUtilities

/**
 * FlowLayout cuyas filas se parten al ancho del contenedor (o al del viewport cuando está dentro
 * de un scroll) y cuyo tamaño preferido cuenta las filas partidas: la barra crece en alto en vez
 * de cortarse.
 */
class WrapLayout(align: Int, hgap: Int, vgap: Int) : FlowLayout(align, hgap, vgap) {

    private var lastSize: Dimension? = null

    override fun preferredLayoutSize(target: Container): Dimension = layoutSize(target, true)

    override fun minimumLayoutSize(target: Container): Dimension =
        layoutSize(target, false).apply { width = minOf(width, hgap * 2 + 1 + target.insets.left + target.insets.right) }

    override fun layoutContainer(target: Container) {
        super.layoutContainer(target)
        // Con el ancho ya conocido el alto puede cambiar: se pide otra pasada de layout.
        val size = preferredLayoutSize(target)
        if (size != lastSize) { lastSize = size; SwingUtilities.invokeLater { target.revalidate() } }
    }

    /** Ancho de fila de [target]; dentro de otra fila partida (un GroupBox en su barra), el de esa fila. */
    private fun rowWidth(target: Container): Int {
        val outer = target.parent?.takeIf { it.layout is WrapLayout }
        val bound = SwingUtilities.getAncestorOfClass(JViewport::class.java, target) ?: target
        val width = outer?.let { (it.layout as WrapLayout).rowWidth(it) } ?: if (bound.width > 0) bound.width else return Int.MAX_VALUE
        return width - target.insets.left - target.insets.right - hgap * 2
    }

    private fun layoutSize(target: Container, preferred: Boolean): Dimension = synchronized(target.treeLock) {
        val insets = target.insets
        val maxWidth = rowWidth(target)
        var width = 0; var height = 0; var rowWidth = 0; var rowHeight = 0
        for (c in target.components) {
            if (!c.isVisible) continue
            val d = if (preferred) c.preferredSize else c.minimumSize
            if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
                width = maxOf(width, rowWidth); height += rowHeight + vgap; rowWidth = 0; rowHeight = 0
            }
            if (rowWidth > 0) rowWidth += hgap
            rowWidth += d.width; rowHeight = maxOf(rowHeight, d.height)
        }
        width = maxOf(width, rowWidth); height += rowHeight
        Dimension(width + insets.left + insets.right + hgap * 2, height + insets.top + insets.bottom + vgap * 2)
    }
}
