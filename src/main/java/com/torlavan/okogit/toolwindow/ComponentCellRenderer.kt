/*
 * Renders component cells with the default renderer, then styles them by the row that the panel's
 * rowAt maps the view index to.
 */
package com.torlavan.okogit.toolwindow

import java.awt.Component
import java.awt.Font
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

private class ComponentCellRenderer(private val panel: VersionsPanel) : DefaultTableCellRenderer() {
    override fun getTableCellRendererComponent(t: JTable, value: Any?, sel: Boolean, foc: Boolean, row: Int, col: Int): Component {
        val c = super.getTableCellRendererComponent(t, value, sel, foc, row, col)
        val item = panel.rowAt(t, row)
        // Bold for rows that are mine or the platform, and plain otherwise, including when rowAt
        // gives null.
        font = font.deriveFont(if (item != null && (item.mine || item.isPlatform)) Font.BOLD else Font.PLAIN)
        // Selected cells keep the selection colour set by super; other cells get the ahead colour
        // only for mine rows.
        if (!sel) foreground = if (item != null && item.mine) RepoStatusUi.ahead else t.foreground
        return c
    }
}
