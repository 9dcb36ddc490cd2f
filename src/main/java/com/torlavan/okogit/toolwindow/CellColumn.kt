/*
 * Table column showing, for each row, the panel's cellText for that row and this column's fixed
 * key.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.util.ui.ColumnInfo

private class CellColumn(
    title: String,
    private val panel: VersionsPanel,
    private val key: String,
) : ColumnInfo<VersionsPanel.Row, String>(title) {
    override fun valueOf(r: VersionsPanel.Row): String = panel.cellText(r, key)
}
