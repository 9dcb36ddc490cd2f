/*
 * Keeps the previous comparator's order and breaks its ties by case-insensitive name, so "alpha"
 * precedes "Beta".
 */
package com.torlavan.okogit.toolwindow

import java.util.Comparator

private class NameComparator(private val previous: Comparator<VersionsPanel.Row>) : Comparator<VersionsPanel.Row> {
    override fun compare(a: VersionsPanel.Row, b: VersionsPanel.Row): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
