/*
 * Table column titled "Commit" showing each row's commit hash string.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.util.ui.ColumnInfo
import com.torlavan.okogit.git.GraphRow

internal class CommitColumn : ColumnInfo<GraphRow, String>("Commit") {
    override fun valueOf(r: GraphRow) = r.commit.hash
}
