package com.torlavan.okogit.git

/** One laid-out graph row. */
data class GraphRow(val commit: CommitInfo, val graph: RowGraph, val lanes: RowLanes? = null)
