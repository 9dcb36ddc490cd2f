/*
 * Refines the previous order by ranking mine rows by their local path, with trailing slashes
 * trimmed, in the repo order map.
 */
package com.torlavan.okogit.toolwindow

import java.util.Comparator

private class RepoOrderComparator(
    private val previous: Comparator<VersionsPanel.Row>,
    private val repoOrder: Map<String, Int>,
) : Comparator<VersionsPanel.Row> {
    override fun compare(a: VersionsPanel.Row, b: VersionsPanel.Row): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        // Unlisted or null paths rank last as Int.MAX_VALUE, and all non-mine rows rank 0 and stay
        // tied.
        fun rank(r: VersionsPanel.Row) = if (r.mine) repoOrder[r.localPath?.trimEnd('/')] ?: Int.MAX_VALUE else 0
        return compareValues(rank(a), rank(b))
    }
}
