package com.torlavan.okogit.git

/**
 * One graph row: the node's column, the lanes before and after it, the node's parent columns
 * and the number of lanes.
 */
data class RowGraph(
    val nodeCol: Int,
    val before: List<String?>,
    val after: List<String?>,
    val parentCols: Set<Int>,
    val laneCount: Int,
)
