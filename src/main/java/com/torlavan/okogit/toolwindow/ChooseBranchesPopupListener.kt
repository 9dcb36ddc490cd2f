/*
 * When the branch-choice popup closes, copies its "all" checkbox and ticked refs into the panel,
 * saves the choice, then reloads the history.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.CheckBoxList
import com.intellij.ui.components.JBCheckBox

internal class ChooseBranchesPopupListener(
    private val panel: RepoHistoryPanel,
    private val allCheck: JBCheckBox,
    private val refs: List<String>,
    private val list: CheckBoxList<String>
) : JBPopupListener {
    override fun onClosed(event: LightweightWindowEvent) {
        // The popup can close after the panel has been disposed; nothing is applied then.
        if (panel.disposed) return
        panel.allBranches.isSelected = allCheck.isSelected
        // Stores the "all" choice as 1 or 0 under the panel's graphAllKey.
        panel.local.setUiInt(panel.graphAllKey, if (allCheck.isSelected) 1 else 0)
        panel.selectedBranches.clear()
        // With "all" ticked the set stays empty; otherwise only ticked refs are added.
        if (!allCheck.isSelected) refs.forEach { if (list.isItemSelected(it)) panel.selectedBranches.add(it) }
        panel.reload()
    }
}
