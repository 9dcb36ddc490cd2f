/*
 * Puts mine rows first: !mine is false for them, and false sorts before true.
 */
package com.torlavan.okogit.toolwindow

import java.util.Comparator

private class MineFirstComparator : Comparator<VersionsPanel.Row> {
    override fun compare(a: VersionsPanel.Row, b: VersionsPanel.Row): Int = compareValues(!a.mine, !b.mine)
}
