/*
 * Paints an antialiased circular outline in one colour, scaled for the screen, for use as a button
 * icon.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.util.ui.JBUI
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import javax.swing.Icon

/** Icono de anillo del color dado. */
internal class RingIcon(private val color: Color, size: Int = 14, thickness: Int = 3) : Icon {
    /**
     * Defaults 14 and 3 give a 14 by 14 icon with a 3-pixel ring at scale 1.
     */
    private val d = JBUI.scale(size)
    private val w = JBUI.scale(thickness).toFloat()
    override fun getIconWidth() = d
    override fun getIconHeight() = d
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        // Draws on a copy so hints and stroke don't leak to the caller.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = color; g2.stroke = BasicStroke(w)
            val half = w / 2f           // inset = mitad del trazo → sin recorte arriba/abajo
            // At scale 1 the diameter is 14 minus 3, so 11, offset by 1.5, keeping the stroke
            // within 0..14.
            g2.draw(Ellipse2D.Float(x + half, y + half, d - w, d - w))
        } finally { g2.dispose() }
    }
}
