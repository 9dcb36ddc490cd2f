// Stand-in for the IntelliJ Platform API (not the IDE's code): the platform icons OkoGit uses,
// painted as simple 16×16 shapes.
package com.intellij.icons

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Polygon
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import java.awt.geom.Rectangle2D
import javax.swing.Icon

/**
 * Each icon is a fixed 16×16 vector drawing with the same colours on every theme, whereas the
 * platform's icons are loaded from image resources and have dark-theme variants.
 */
private class PaintedIcon(private val paint: Graphics2D.() -> Unit) : Icon {
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        try {
            g2.translate(x, y)
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.stroke = BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g2.paint()
        } finally {
            g2.dispose()
        }
    }
}

private val GRAY = Color(0x6E, 0x6E, 0x6E)
private val BLUE = Color(0x38, 0x8B, 0xD6)
private val GREEN = Color(0x59, 0xA8, 0x69)
private val RED = Color(0xDB, 0x58, 0x60)
private val AMBER = Color(0xD9, 0xA3, 0x43)

private fun arrow(right: Boolean) = PaintedIcon {
    color = GRAY
    val xs = if (right) intArrayOf(3, 13, 8) else intArrayOf(13, 3, 8)
    drawLine(xs[0], 8, xs[1], 8)
    drawLine(xs[1], 8, xs[2], 3)
    drawLine(xs[1], 8, xs[2], 13)
}

private fun branch(color: Color) = PaintedIcon {
    this.color = color
    drawLine(5, 3, 5, 13)
    drawArc(5, 5, 7, 6, 0, -90)
    draw(Ellipse2D.Float(3f, 1.5f, 4f, 4f)); draw(Ellipse2D.Float(3f, 11f, 4f, 4f)); draw(Ellipse2D.Float(10f, 3f, 4f, 4f))
}

private fun box(color: Color, folder: Boolean) = PaintedIcon {
    this.color = color
    if (folder) fill(Polygon(intArrayOf(1, 6, 8, 15, 15, 1), intArrayOf(3, 3, 5, 5, 14, 14), 6))
    else fillRoundRect(2, 2, 12, 12, 3, 3)
    this.color = Color.WHITE
    fillRect(5, 8, 6, 3)
}

object AllIcons {
    object Actions {
        @JvmField val Back: Icon = arrow(false)
        @JvmField val Forward: Icon = arrow(true)
    }

    object General {
        @JvmField val Settings: Icon = PaintedIcon {
            color = GRAY
            val gear = Area(Ellipse2D.Float(3f, 3f, 10f, 10f))
            for (i in 0 until 8) {
                gear.add(Area(AffineTransform.getRotateInstance(Math.PI / 4 * i, 8.0, 8.0)
                    .createTransformedShape(Rectangle2D.Float(6.75f, 1f, 2.5f, 3f))))
            }
            gear.subtract(Area(Ellipse2D.Float(5.5f, 5.5f, 5f, 5f)))
            fill(gear)
        }
        @JvmField val Add: Icon = PaintedIcon { color = GREEN; stroke = BasicStroke(2f); drawLine(8, 3, 8, 13); drawLine(3, 8, 13, 8) }
        @JvmField val Remove: Icon = PaintedIcon { color = RED; stroke = BasicStroke(2f); drawLine(3, 8, 13, 8) }
    }

    object Nodes {
        @JvmField val Module: Icon = box(BLUE, false)
        @JvmField val ModuleGroup: Icon = box(BLUE, true)
        @JvmField val Tag: Icon = PaintedIcon {
            color = AMBER
            fill(Polygon(intArrayOf(1, 9, 15, 9, 1), intArrayOf(4, 4, 8, 12, 12), 5))
            color = Color.WHITE
            fillOval(9, 7, 2, 2)
        }
    }

    object Vcs {
        @JvmField val Branch: Icon = branch(GRAY)
        @JvmField val BranchNode: Icon = branch(BLUE)
    }

    object FileTypes {
        @JvmField val Any_type: Icon = PaintedIcon {
            color = GRAY
            draw(Polygon(intArrayOf(3, 10, 13, 13, 3), intArrayOf(1, 1, 4, 15, 15), 5))
            drawLine(10, 1, 10, 4); drawLine(10, 4, 13, 4)
        }
    }
}
