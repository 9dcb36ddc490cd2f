package com.torlavan.okogit.git

/**
 * Best-effort branch attribution for commits. Rules, in order:
 *
 *  1. a `[branch]` or `branch/name:` subject tag;
 *  2. with a Git-Flow config, merges whose merged-in side is develop or a feature branch;
 *  3. without a Git-Flow config, the commit's source ref;
 *  4. the second-parent side of merges whose subject names the merged branch.
 *
 * Commits that match no rule are left out of the result.
 */
object BranchAttribution {

    // Common base branch names accepted as subject tags.
    private val BASE_BRANCHES = setOf("main", "master", "develop")

    /**
     * @return map of commitHash -> attributed branch name, only for commits that could be resolved.
     */
    fun attribute(commits: List<CommitInfo>, sourceByHash: Map<String, String> = emptyMap(), knownBranches: Set<String> = emptySet(), cfg: GitFlowConfig? = null): Map<String, String> {
        val byHash = commits.associateBy { it.hash }
        val result = HashMap<String, String>()

        // 1. Subject tags take precedence over all other inference.
        for (c in commits) {
            branchFromSubjectTag(c.subject, knownBranches)?.let { result[c.hash] = it }
        }

        // Git-Flow: a merge whose second parent is attributed to develop goes to master;
        // one whose second parent is a feature branch goes to develop. Walked in reverse order.
        if (cfg != null) {
            // Reverse order lets a merge attributed here serve as the already-attributed second
            // parent of a merge visited later.
            for (c in commits.asReversed()) {
                if (result.containsKey(c.hash) || c.parents.size < 2) continue
                // Only second parents attributed by a subject tag or earlier in this walk count;
                // others are skipped.
                val source = result[c.parents[1]] ?: continue
                when (BranchRole.of(source, cfg)) {
                    BranchRole.DEVELOP -> result[c.hash] = cfg.master
                    BranchRole.FEATURE -> result[c.hash] = cfg.develop
                    else -> {}
                }
            }
        }

        for (c in commits) {
            if (result.containsKey(c.hash)) continue
            // With a Git-Flow config, the source-ref fallback is skipped entirely.
            if (cfg != null) continue
            // Without a Git-Flow config, fall back to the commit's source ref, or the one
            // given in sourceByHash.
            val src = branchFromSourceRef(c.sourceRef) ?: sourceByHash[c.hash]?.let { branchFromSourceRef(it) }
            if (src != null) result[c.hash] = src
        }
        // For merges whose subject names the merged branch, walk the second parent's first-parent
        // chain until reaching an ancestor of the first parent, attributing unassigned commits
        // to that branch.
        for (c in commits) {
            if (c.parents.size < 2) continue
            val source = branchFromMergeSubject(c.subject, knownBranches) ?: continue
            val baseAnc = ancestors(c.parents[0], byHash)
            var cur: String? = c.parents[1]
            // baseAnc includes the first parent itself, so the walk stops at the merge base.
            while (cur != null && cur !in baseAnc) {
                // The walk also stops at a commit absent from the list.
                val ci = byHash[cur] ?: break
                // Earlier attributions are never overwritten, so the first merge in list order
                // claims shared commits.
                if (!result.containsKey(cur)) result[cur] = source
                cur = ci.parents.firstOrNull()
            }
        }
        return result
    }

    private fun branchFromSourceRef(ref: String): String? {
        val r = ref.trim()
        if (r.isEmpty() || r == "HEAD") return null
        val named = when {
            r.startsWith("refs/heads/") -> r.removePrefix("refs/heads/")
            // The remote name is dropped: "refs/remotes/origin/feature/x" gives "feature/x".
            r.startsWith("refs/remotes/") -> r.removePrefix("refs/remotes/").substringAfter('/')
            r.startsWith("refs/tags/") -> return null
            r.startsWith("tags/") -> return null
            else -> r.removePrefix("origin/")
        }
        if (named.isBlank() || named == "HEAD") return null
        return named
    }

    private fun branchFromSubjectTag(subject: String, knownBranches: Set<String> = emptySet()): String? {
        // Match a `[branch]` prefix, or else a `branch/name:` prefix
        val raw = Regex("^\\s*\\[([^\\]]+)]").find(subject)?.groupValues?.get(1)?.trim()
            ?: Regex("^([A-Za-z][\\w.\\-]*/[\\w.\\-/]+):").find(subject)?.groupValues?.get(1)
            ?: return null
        val name = clean(raw)
        // Only accept branch names we've actually seen (or that look like a branch: contains `/` or is a common base)
        if (!raw.contains('/') && raw !in BASE_BRANCHES && name !in knownBranches && raw !in knownBranches) return null
        return name.takeIf { it.isNotBlank() }
    }

    /** "Merge branch 'feature/x'" / "Merge pull request #12 from user/feature/x" / "[other] Merge ..." */
    private fun branchFromMergeSubject(s: String, knownBranches: Set<String> = emptySet()): String? {
        Regex("Merge (?:remote-tracking )?branch '([^']+)'").find(s)?.let { return clean(it.groupValues[1]) }
        // The lazy match ends at the first slash: "from user/feature/x" gives "feature/x".
        Regex("Merge pull request #\\d+ from \\S+?/(\\S+)").find(s)?.let { return clean(it.groupValues[1]) }
        // `Merge <branch> into <target>`
        Regex("^Merge (\\S+) into \\S+").find(s)?.let { return clean(it.groupValues[1]) }
        return branchFromSubjectTag(s, knownBranches)
    }

    private fun clean(n: String): String = n.removePrefix("origin/").removePrefix("refs/heads/")

    /** Ancestors of [start] (inclusive), following all parents. */
    private fun ancestors(start: String, byHash: Map<String, CommitInfo>): Set<String> {
        val out = HashSet<String>()
        val stack = ArrayDeque<String>().apply { add(start) }
        while (stack.isNotEmpty()) {
            val h = stack.removeLast()
            // A hash reached through several merges is expanded only once.
            if (!out.add(h)) continue
            // Hashes missing from byHash are kept in the set but not expanded.
            byHash[h]?.parents?.forEach { if (it !in out) stack.add(it) }
        }
        return out
    }

}
