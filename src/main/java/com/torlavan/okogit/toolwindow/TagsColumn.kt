/*
 * Column "Etiquetas" whose value is the whole CommitInfo, not a formatted tag string.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.util.ui.ColumnInfo
import com.torlavan.okogit.git.CommitInfo
import com.torlavan.okogit.git.GraphRow

internal class TagsColumn : ColumnInfo<GraphRow, CommitInfo>("Etiquetas") {
    override fun valueOf(r: GraphRow) = r.commit
}
