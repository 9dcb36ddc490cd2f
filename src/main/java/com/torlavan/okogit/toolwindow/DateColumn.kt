/*
 * Table column "Fecha" showing each row's commit date string.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.util.ui.ColumnInfo
import com.torlavan.okogit.git.GraphRow

internal class DateColumn : ColumnInfo<GraphRow, String>("Fecha") {
    override fun valueOf(r: GraphRow) = r.commit.date
}
