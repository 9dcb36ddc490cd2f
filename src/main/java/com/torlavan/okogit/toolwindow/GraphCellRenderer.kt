package com.torlavan.okogit.toolwindow

import com.torlavan.okogit.git.GraphRow
import com.torlavan.okogit.git.LaneId
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

/**
 * Columna «Carriles» (columna 0, valor [GraphRow]): pinta los carriles de la fila según
 * [GraphRow.graph] (columnas) y [GraphRow.lanes] (identidad → color y grosor), como describe
 * la leyenda de [RepoStatusUi.graphLegend]: bandas alternas de fondo, carriles por rol,
 * nodo lleno (commit) o hueco (merge), ◆ si está etiquetado, aro si es HEAD y carril
 * interrumpido (fantasma) en discontinua.
 */
class GraphCellRenderer : JComponent(), TableCellRenderer {

    private var row: GraphRow? = null
    private var cellBackground: Color? = null

    override fun getTableCellRendererComponent(
        table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, rowIndex: Int, column: Int,
    ): Component {
        row = value as? GraphRow
        cellBackground = if (isSelected) table.selectionBackground else table.background
        return this
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        try {
            g.color = cellBackground ?: background
            g.fillRect(0, 0, width, height)
            val r = row ?: return
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val w = RepoStatusUi.graphLaneWidth
            val h = height
            val mid = h / 2f
            fun x(col: Int) = col * w + w / 2f
            // Bandas alternas: marcan los carriles aunque no haya nada dibujado.
            g.color = RepoStatusUi.laneBand
            for (c in 1 until width / w + 1 step 2) g.fillRect(c * w, 0, w, h)

            val gr = r.graph
            val lanes = r.lanes
            val hash = r.commit.hash
            fun line(id: LaneId?, col: Int, x1: Float, y1: Float, x2: Float, y2: Float, dashed: Boolean = false) {
                val t = RepoStatusUi.laneThickness(id)
                g.color = RepoStatusUi.laneColor(id, col)
                g.stroke = if (dashed) BasicStroke(t, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, floatArrayOf(2f, 3f), 0f)
                           else BasicStroke(t, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g.draw(Path2D.Float().apply { moveTo(x1, y1); lineTo(x2, y2) })
            }
            // Mitad superior: carriles que llegan; los que esperan a este commit convergen al nodo.
            for (k in gr.before.indices) {
                val b = gr.before.getOrNull(k) ?: continue
                val id = lanes?.before?.getOrNull(k)
                if (b == hash) line(id, k, x(k), 0f, x(gr.nodeCol), mid)
                else {
                    line(id, k, x(k), 0f, x(k), mid)
                    if (gr.after.getOrNull(k) == b) line(lanes?.after?.getOrNull(k) ?: id, k, x(k), mid, x(k), h.toFloat())
                }
            }
            // Mitad inferior: del nodo a cada columna de sus padres.
            for (p in gr.parentCols) line(lanes?.after?.getOrNull(p) ?: lanes?.node, p, x(gr.nodeCol), mid, x(p), h.toFloat())
            // Carril interrumpido: la rama sigue, pero sus commits van por otro carril en estas filas.
            lanes?.ghost?.forEachIndexed { c, id -> if (id != null) line(id, c, x(c), 0f, x(c), h.toFloat(), dashed = true) }

            // Nodo.
            val c = r.commit
            val cx = x(gr.nodeCol)
            val rad = (minOf(w, h) / 4f).coerceAtLeast(3f)
            val nodeColor = RepoStatusUi.laneColor(lanes?.node, gr.nodeCol)
            g.stroke = BasicStroke(1.6f)
            if (c.hasTag) {
                // ◆ commit etiquetado (una versión).
                val d = rad + 1f
                val diamond = Path2D.Float().apply { moveTo(cx, mid - d); lineTo(cx + d, mid); lineTo(cx, mid + d); lineTo(cx - d, mid); closePath() }
                g.color = RepoStatusUi.laneTag
                g.fill(diamond)
            } else {
                val dot = Ellipse2D.Float(cx - rad, mid - rad, 2 * rad, 2 * rad)
                // Merge: círculo hueco; commit normal: lleno.
                g.color = if (c.isMerge) cellBackground ?: background else nodeColor
                g.fill(dot)
                g.color = nodeColor
                g.draw(dot)
            }
            // HEAD de verdad ("HEAD" o "HEAD -> rama"), no el origin/HEAD del remoto.
            if (c.refs.split(',').any { it.trim().removePrefix("(").let { d -> d == "HEAD" || d.startsWith("HEAD -> ") } }) {
                // ◎ HEAD: aro alrededor del nodo.
                val ring = rad + 3f
                g.color = RepoStatusUi.chipHead
                g.stroke = BasicStroke(1.4f)
                g.draw(Ellipse2D.Float(cx - ring, mid - ring, 2 * ring, 2 * ring))
            }
        } finally {
            g.dispose()
        }
    }
}
