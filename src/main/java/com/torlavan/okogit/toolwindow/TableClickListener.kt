/*
 * Forwards every mouse click on the table to the panel's onTableClicked.
 */
package com.torlavan.okogit.toolwindow

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

private class TableClickListener(private val panel: VersionsPanel) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) = panel.onTableClicked(e)
}
