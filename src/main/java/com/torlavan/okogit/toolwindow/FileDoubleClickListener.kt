/*
 * Double-clicking the file list opens a diff for its selected entry.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.ui.DoubleClickListener
import java.awt.event.MouseEvent

internal class FileDoubleClickListener(private val panel: RepoHistoryPanel) : DoubleClickListener() {
    override fun onDoubleClick(event: MouseEvent): Boolean {
        // With no selection it returns false, leaving the event unhandled.
        val file = panel.filesList.selectedValue ?: return false
        panel.openFileDiff(file)
        return true
    }
}
