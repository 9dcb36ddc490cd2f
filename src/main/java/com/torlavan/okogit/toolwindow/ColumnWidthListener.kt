/*
 * Forwards table column resizes to the panel so it saves the widths; other column-model events are
 * ignored.
 */
package com.torlavan.okogit.toolwindow

import javax.swing.event.ChangeEvent
import javax.swing.event.ListSelectionEvent
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener

internal class ColumnWidthListener(private val panel: RepoHistoryPanel) : TableColumnModelListener {
    /**
     * Width changes arrive here, possibly many times during one drag.
     */
    override fun columnMarginChanged(e: ChangeEvent) {
        panel.saveColumnWidths()
    }

    override fun columnAdded(e: TableColumnModelEvent) {}

    override fun columnRemoved(e: TableColumnModelEvent) {}

    override fun columnMoved(e: TableColumnModelEvent) {}

    override fun columnSelectionChanged(e: ListSelectionEvent) {}
}
