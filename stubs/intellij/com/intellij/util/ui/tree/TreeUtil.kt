// Stand-in for the IntelliJ Platform API (not the IDE's code): tree helpers.
package com.intellij.util.ui.tree

import javax.swing.JTree

object TreeUtil {
    /** Expands every node; rows appear while expanding, so the loop re-reads the row count. */
    @JvmStatic fun expandAll(tree: JTree) {
        var i = 0
        while (i < tree.rowCount) tree.expandRow(i++)
    }
}
