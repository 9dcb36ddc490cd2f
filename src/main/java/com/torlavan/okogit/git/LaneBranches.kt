package com.torlavan.okogit.git

/** Visual lane carrier. */
object LaneBranches {

    /** Fixed leading columns — RESERVED_LANES = 4. */
    private val ROLE_COLUMN = mapOf(
        BranchRole.MAIN to 0,
        BranchRole.HOTFIX to 1,
        BranchRole.DEVELOP to 2,
        BranchRole.FEATURE to 3,
    )
    /**
     * Derived from the map, so adding a role column grows the reserved count with it.
     */
    val RESERVED_LANES = ROLE_COLUMN.size // 4

    /** Desired column per commit from the role of its branch name. */
    fun pinnedColumns(
        commits: List<CommitInfo>,
        branchByHash: Map<String, String>,
        cfg: GitFlowConfig?,
    ): Map<String, Int> {
        val out = LinkedHashMap<String, Int>()
        for (c in commits) {
            // Commits without a known branch or a fixed role column are left out, not given a
            // default.
            val br = branchByHash[c.hash] ?: continue
            val col = ROLE_COLUMN[BranchRole.of(br, cfg)] ?: continue
            out[c.hash] = col
        }
        return out
    }

    fun assign(
        rows: List<GraphRow>,
        branchByHash: Map<String, String>,
        cfg: GitFlowConfig?,
    ): List<GraphRow> {
        // A lane id is the BRANCH (interned to one shared object) — see LaneId doc. Identity by
        // branch keeps a branch's color/role stable wherever it re-appears.
        val ids = HashMap<String, LaneId>()
        fun assignIdOf(hash: String?): LaneId? {
            if (hash == null) return null
            val br = branchByHash[hash] ?: return null
            // One LaneId per branch for this call, so all rows of a branch share one object and
            // one role lookup.
            return ids.getOrPut(br) { LaneId(br, BranchRole.of(br, cfg)) }
        }
        val carried = ArrayList<LaneId?>() // concrete cols
        val withLanes = rows.map { row ->
            val g = row.graph
            // Covers nodeCol even when before and after are shorter, so carried[g.nodeCol] is
            // always in range.
            val width = maxOf(g.before.size, g.after.size, g.nodeCol + 1)
            // This row's incoming identity = what column k carried into it.
            while (carried.size < width) carried.add(null)
            val before = g.before.indices.map { k ->
                val h = g.before[k]
                // An empty incoming slot reads as null even if carried still holds an id there.
                if (h == null) null else carried[k]
            }
            // Release non-node columns that FINISH at this node (one assigner per hash).
            g.before.indices.forEach { k ->
                if (k != g.nodeCol && g.before[k] == row.commit.hash) carried[k] = null
            }
            // Node identity: by hash, else inherit the arriver's branch identity — so branch connector
            // elbows take the incoming rail's color, while unknown side-history stays unlabeled.
            val nodeId = assignIdOf(row.commit.hash) ?: carried[g.nodeCol]
            // Reserve the node column for outgoing if it is free, then place each parent in its concrete column.
            if (carried[g.nodeCol] == null) carried[g.nodeCol] = nodeId
            // An occupied parent column keeps its id; only a free one takes the branch of the hash
            // in after.
            for (p in g.parentCols) if (p != g.nodeCol) carried[p] = carried[p] ?: assignIdOf(g.after.getOrNull(p))
            // Enforce after[]: a carried column absent from g.after was terminated at this node — but a
            // new lane may legitimately land in a column the previous row left dead (git reuses columns),
            // so reset orphans to null and take whatever id the layout legitimately re-established
            // (nodeId/parent that landed there).
            carried.indices.forEach { c -> if (c >= g.after.size || g.after[c] == null) carried[c] = null }
            val after = g.after.indices.map { k -> carried[k] }
            row.copy(lanes = RowLanes(nodeId, before, after))
        }
        return withGhosts(withLanes)
    }

    /** Identity a row carries in a column: outgoing lane id, else incoming. */
    private fun laneAt(r: GraphRow, c: Int): LaneId? =
        (r.lanes?.after?.getOrNull(c)) ?: (r.lanes?.before?.getOrNull(c))

    /** Draw pass-through segments where the layout drops a lane, so a rail never breaks. */
    private fun withGhosts(rows: List<GraphRow>): List<GraphRow> {
        // Fewer than three rows leave no row between two others.
        if (rows.size < 3) return rows
        val width = rows.maxOf { maxOf(it.lanes?.before?.size ?: 0, it.lanes?.after?.size ?: 0) }
        val ghosts = List(rows.size) { MutableList<LaneId?>(width) { null } }
        var any = false
        for (c in 0 until width) {
            var i = 0
            while (i < rows.size) {
                val id = laneAt(rows[i], c)
                if (id == null) {
                    i++
                    continue
                }
                var j = i + 1
                while (j < rows.size && laneAt(rows[j], c) == null) j++ // gap while absent
                if (j < rows.size && j > i + 1 && laneAt(rows[j], c) == id) {
                    for (k in i + 1 until j) ghosts[k][c] = id // fill the gap
                    any = true
                }
                // Resume at the row that ended the gap, since it may start the next one.
                i = if (j > i + 1) j else i + 1
            }
        }
        if (!any) return rows
        return rows.mapIndexed { i, r ->
            if (ghosts[i].all { it == null }) r else r.copy(lanes = r.lanes?.copy(ghost = ghosts[i]))
        }
    }
}
