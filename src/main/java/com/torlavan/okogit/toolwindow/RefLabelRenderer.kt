/*
 * Paints a table cell as a row of coloured rounded chips built from a commit's git decorations,
 * followed by the subject in MESSAGE mode. getTableCellRendererComponent stores the chips, text,
 * colours and tooltip for the row in fields. paintComponent then draws from those fields, so each
 * call prepares the one shared component for the next paint.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.ui.JBColor
import com.torlavan.okogit.git.CommitInfo
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

/**
 * Columnas «Etiquetas» y «Mensaje» (valor [CommitInfo]), a partir de las decoraciones de
 * `git log --decorate=full`.
 *  - [Mode.TAGS]: un chip por tag, en el color de los commits etiquetados.
 *  - [Mode.MESSAGE]: chips de HEAD, ramas locales y remotas (la remota un escalón más oscura)
 *    y después el asunto, en el color de la rama a la que [branchOf] atribuye el commit.
 */
class RefLabelRenderer(
    private val mode: Mode,
    private val branchOf: (String) -> String? = { null },
) : JComponent(), TableCellRenderer {

    enum class Mode { TAGS, MESSAGE }

    private data class Chip(val text: String, val color: Color)

    private var chips: List<Chip> = emptyList()
    private var text = ""
    private var textColor: Color = JBColor.foreground()
    private var bg: Color? = null

    override fun getTableCellRendererComponent(
        table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int,
    ): Component {
        // A value that is not a CommitInfo leaves no chips, no text and the table's foreground.
        val c = value as? CommitInfo
        bg = if (isSelected) table.selectionBackground else table.background
        font = table.font
        chips = c?.let { chipsOf(it) } ?: emptyList()
        text = if (mode == Mode.MESSAGE) c?.subject.orEmpty() else ""
        textColor = if (isSelected) table.selectionForeground
                    else c?.let { branchOf(it.hash) }?.let { RepoStatusUi.branchColor(it, null) } ?: table.foreground
        // Blank short refs give a null tooltip rather than an empty one.
        toolTipText = c?.refsShort?.takeIf { it.isNotBlank() }
        return this
    }

    /** Decoraciones → chips: "HEAD -> refs/heads/x", "tag: refs/tags/v1", "refs/remotes/origin/x"… */
    private fun chipsOf(c: CommitInfo): List<Chip> =
        c.refs.trim().removePrefix("(").removeSuffix(")").split(", ").map { it.trim() }.filter { it.isNotEmpty() }.flatMap { d ->
            when {
                // Tags are tested before the mode, so they become chips only in TAGS mode and are
                // dropped in MESSAGE mode. TAGS mode drops every other decoration.
                d.startsWith("tag: ") ->
                    if (mode == Mode.TAGS) listOf(Chip(d.removePrefix("tag: ").removePrefix("refs/tags/"), RepoStatusUi.laneTag)) else emptyList()
                mode == Mode.TAGS -> emptyList()
                d == "HEAD" -> listOf(Chip("HEAD", RepoStatusUi.chipHead))
                // For "HEAD -> refs/heads/main" this yields a HEAD chip followed by a "main" chip.
                d.startsWith("HEAD -> ") -> listOf(Chip("HEAD", RepoStatusUi.chipHead)) + branchChip(d.removePrefix("HEAD -> "))
                else -> branchChip(d)
            }
        }

    private fun branchChip(ref: String): List<Chip> = when {
        // refs/remotes/origin/main becomes "origin/main", drawn in a darker shade of the colour
        // for "main" (the part after the first slash), or of gray when there is none.
        ref.startsWith("refs/remotes/") -> ref.removePrefix("refs/remotes/").let { name ->
            // origin/HEAD solo repite la rama por defecto del remoto.
            if (name.endsWith("/HEAD")) emptyList()
            else listOf(Chip(name, RepoStatusUi.remoteShade(RepoStatusUi.branchColor(name.substringAfter('/'), null) ?: JBColor.GRAY)))
        }
        ref.startsWith("refs/") && !ref.startsWith("refs/heads/") -> emptyList() // refs/stash y demás
        else -> ref.removePrefix("refs/heads/").let { listOf(Chip(it, RepoStatusUi.branchColor(it, null) ?: JBColor.GRAY)) }
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        try {
            g.color = bg ?: background
            g.fillRect(0, 0, width, height)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.font = font
            val fm = g.getFontMetrics(font)
            val chipH = fm.height
            // Chips are centred vertically: a 20 px row with a 16 px font height starts at y0 = 2.
            val y0 = (height - chipH) / 2
            val base = y0 + fm.ascent
            var x = 3
            for (chip in chips) {
                val tw = fm.stringWidth(chip.text)
                g.color = chip.color
                g.fillRoundRect(x, y0, tw + 8, chipH, 6, 6)
                g.color = Color.WHITE
                g.drawString(chip.text, x + 4, base)
                // Each chip is the text width plus 8 (4 px padding on each side), followed by a 4
                // px gap before the next chip or the subject.
                x += tw + 12
            }
            if (text.isNotEmpty()) {
                g.color = textColor
                g.drawString(text, x, base)
            }
        } finally {
            g.dispose()
        }
    }
}
