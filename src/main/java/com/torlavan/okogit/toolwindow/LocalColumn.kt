/*
 * Shows the row's raw local value, or a dash when it is null.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.util.ui.ColumnInfo

private class LocalColumn : ColumnInfo<VersionsPanel.Row, String>("Local") {
    override fun valueOf(r: VersionsPanel.Row): String = r.localRaw ?: "—"
}
