/*
 * Lane ids for one graph row, with ghost lanes empty by default.
 */
package com.torlavan.okogit.git

data class RowLanes(
    val node: LaneId?,
    val before: List<LaneId?>,
    val after: List<LaneId?>,
    val ghost: List<LaneId?> = emptyList(),
)
