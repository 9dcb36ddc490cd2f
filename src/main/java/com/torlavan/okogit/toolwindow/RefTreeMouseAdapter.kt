/*
 * Shows the ref context menu when a popup-trigger click lands on a ref node in the refs tree.
 */
package com.torlavan.okogit.toolwindow

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.tree.DefaultMutableTreeNode

internal class RefTreeMouseAdapter(private val panel: RepoHistoryPanel) : MouseAdapter() {
    /**
     * Press and release are both checked because platforms differ in which one reports
     * isPopupTrigger.
     */
    override fun mousePressed(e: MouseEvent) = maybePopup(e)
    override fun mouseReleased(e: MouseEvent) = maybePopup(e)

    private fun maybePopup(e: MouseEvent) {
        if (!e.isPopupTrigger) return
        val path = panel.refsTree.getPathForLocation(e.x, e.y) ?: return
        // Selects the clicked row first, so the menu acts on the node under the cursor.
        panel.refsTree.selectionPath = path
        val node = path.lastPathComponent as? DefaultMutableTreeNode ?: return
        val ref = node.userObject as? RepoHistoryPanel.RefNode ?: return
        panel.refContextMenu(ref).show(panel.refsTree, e.x, e.y)
    }
}
