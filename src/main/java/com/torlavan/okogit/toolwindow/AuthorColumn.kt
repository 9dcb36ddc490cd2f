/*
 * Table column titled "Autor" showing each row's commit author string.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.util.ui.ColumnInfo
import com.torlavan.okogit.git.GraphRow

internal class AuthorColumn : ColumnInfo<GraphRow, String>("Autor") {
    override fun valueOf(r: GraphRow) = r.commit.author
}
