package com.torlavan.okogit.toolwindow

import com.torlavan.okogit.git.CommitInfo
import com.torlavan.okogit.git.GraphRow
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

/**
 * Columna «Rama» (valor [GraphRow]): la rama a la que [branchOf] atribuye el commit, en el
 * color de su carril.
 */
class BranchCellRenderer(private val branchOf: (String) -> String) : DefaultTableCellRenderer() {

    override fun getTableCellRendererComponent(
        table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int,
    ): Component {
        val graphRow = value as? GraphRow
        val hash = graphRow?.commit?.hash ?: (value as? CommitInfo)?.hash ?: value as? String
        val branch = hash?.let(branchOf).orEmpty()
        super.getTableCellRendererComponent(table, branch, isSelected, hasFocus, row, column)
        if (!isSelected && branch.isNotEmpty()) {
            // Con la fila del grafo, el mismo color que su carril; si no, la regla por rol.
            foreground = graphRow?.lanes?.node?.let { RepoStatusUi.laneColor(it, graphRow.graph.nodeCol) }
                ?: RepoStatusUi.branchColor(branch, null) ?: table.foreground
        }
        toolTipText = branch.ifEmpty { null }
        return this
    }
}
