/*
 * Colours state cells by the status symbol their text contains, and uses the selection colour for
 * selected cells.
 */
package com.torlavan.okogit.toolwindow

import java.awt.Component
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

private class StateCellRenderer : DefaultTableCellRenderer() {
    override fun getTableCellRendererComponent(t: JTable, value: Any?, sel: Boolean, foc: Boolean, row: Int, col: Int): Component {
        val c = super.getTableCellRendererComponent(t, value, sel, foc, row, col)
        val s = value?.toString() ?: ""
        // The symbols are checked in order, so text with both "⚠" and "✓" gets the detached
        // colour, and null or symbol-less text gets plain.
        foreground = if (sel) t.selectionForeground else when {
            "⚠" in s -> RepoStatusUi.detached
            "✓" in s -> RepoStatusUi.synced
            "•" in s -> RepoStatusUi.ahead
            else -> RepoStatusUi.plain
        }
        return c
    }
}
