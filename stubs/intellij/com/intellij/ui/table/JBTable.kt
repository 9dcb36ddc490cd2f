// Stand-in for the IntelliJ Platform API (not the IDE's code): a JTable that also asks a
// ListTableModel's columns for their renderer.
package com.intellij.ui.table

import com.intellij.util.ui.ListTableModel
import javax.swing.JTable
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableModel

open class JBTable @JvmOverloads constructor(model: TableModel = DefaultTableModel()) : JTable(model) {
    /** Both grid lines at once (JTable has only the setter). */
    var showGrid: Boolean
        @JvmName("isShowGrid") get() = showHorizontalLines && showVerticalLines
        @JvmName("setShowGridLines") set(v) = setShowGrid(v)

    override fun getCellRenderer(row: Int, column: Int): TableCellRenderer {
        columnModel.getColumn(column).cellRenderer?.let { return it }
        @Suppress("UNCHECKED_CAST")
        val m = model as? ListTableModel<Any?>
        if (m != null) {
            val r = convertRowIndexToModel(row)
            val info = m.columnInfos.getOrNull(convertColumnIndexToModel(column))
            if (info != null && r in 0 until m.rowCount) info.getRenderer(m.getItem(r))?.let { return it }
        }
        return super.getCellRenderer(row, column)
    }
}
