/*
 * Column "Rama" whose cell value is the entire GraphRow, not one field.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.util.ui.ColumnInfo
import com.torlavan.okogit.git.GraphRow

internal class BranchColumn : ColumnInfo<GraphRow, GraphRow>("Rama") {
    override fun valueOf(r: GraphRow) = r
}
