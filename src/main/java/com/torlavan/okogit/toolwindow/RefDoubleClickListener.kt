/*
 * Double-clicking the refs tree checks out the ref at the selected node.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.ui.DoubleClickListener
import java.awt.event.MouseEvent
import javax.swing.tree.DefaultMutableTreeNode

internal class RefDoubleClickListener(private val panel: RepoHistoryPanel) : DoubleClickListener() {
    override fun onDoubleClick(event: MouseEvent): Boolean {
        // Only nodes holding a RefNode qualify; any other node returns false and leaves the event
        // unhandled.
        val node = panel.refsTree.selectionPath?.lastPathComponent as? DefaultMutableTreeNode ?: return false
        val ref = node.userObject as? RepoHistoryPanel.RefNode ?: return false
        panel.checkoutRef(ref)
        return true
    }
}
