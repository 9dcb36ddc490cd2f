/*
 * Column "Mensaje" whose value is the whole CommitInfo rather than a single string.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.util.ui.ColumnInfo
import com.torlavan.okogit.git.CommitInfo
import com.torlavan.okogit.git.GraphRow

internal class MessageColumn : ColumnInfo<GraphRow, CommitInfo>("Mensaje") {
    override fun valueOf(r: GraphRow) = r.commit
}
