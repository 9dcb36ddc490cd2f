package com.torlavan.okogit.git

import git4idea.repo.GitRepository
import java.util.Locale

/**
 * Arranges project/submodule repositories into an ordered tree.
 *
 * The arrangement is computed from repository paths only. A repository nests under
 * the repository that physically contains it. An optional [Grouping] overlays this:
 *  - a repository whose leader is known points at that leader (or the supermodule)
 *  - a leader itself sits under the supermodule
 *  - anything else gets its structural parent from its real path, or becomes a root.
 *
 * Ordering at the top level:
 *   1. the base (root supermodule)
 *   2. leaders, then the rest, each by grouping order
 *   3. remaining ties by name
 */
object RepoHierarchy {

    /** Optional grouping used to overlay groups on structure. */
    interface Grouping {
        fun leaderOf(rel: String): String?
        fun isLeader(rel: String): Boolean
        /** Order row for [rel], or -1 when it is not listed. */
        fun orderOf(rel: String): Int
    }

    /** One row in the ordered tree. [isParent] drives the expand/collapse affordance. */
    data class Node(
        val repo: GitRepository,
        val depth: Int,
        val childCount: Int,
        /** True when this row is a grouping leader. */
        val leader: Boolean = false,
    ) {
        val isParent: Boolean get() = childCount > 0
    }

    /**
     * Every trailing slash is removed, so "/a/b/" and "/a/b" compare equal.
     */
    private fun norm(p: String) = p.trimEnd('/')

    /**
     * Repo-root-relative, slash-separated path for [r], or null when it is not a
     * submodule of the project ([base] is the supermodule root absolute path).
     * The supermodule itself yields "".
     */
    private fun relOf(base: String?, r: GitRepository): String? {
        val rp = norm(r.root.path)
        return when {
            base == null -> null
            rp == base -> ""
            // "$base/" stops a sibling such as "/p2" from matching base "/p". For "/p/libs/x" this
            // yields "libs/x".
            rp.startsWith("$base/") -> rp.removePrefix("$base/")
            else -> null
        }
    }

    /**
     * Structural parent for a repo with no grouping opinion: the deepest other repo
     * whose path is a proper ancestor directory, otherwise null (orphan root).
     */
    private fun inferredParent(repos: List<GitRepository>, r: GitRepository): GitRepository? {
        val rp = norm(r.root.path)
        // The trailing "/" keeps a sibling with a shared prefix from counting as an ancestor:
        // "/p/ab" is not under "/p/a". Of the matching ancestors, the one with the longest path is
        // the nearest one.
        return repos.filter { it !== r && rp.startsWith(norm(it.root.path) + "/") }
            .maxByOrNull { it.root.path.length }
    }

    /** Grouping order for a repo; unknown/unconfigured sort last. */
    private fun orderKey(grouping: Grouping?, base: String?, r: GitRepository): Int {
        // Repos outside the base, and grouping rows of -1, both map to Int.MAX_VALUE, so they sort
        // after every listed repo.
        val rel = relOf(base, r) ?: return Int.MAX_VALUE
        val o = grouping?.orderOf(rel) ?: -1
        return if (o < 0) Int.MAX_VALUE else o
    }

    private fun isLeaderRepo(grouping: Grouping?, base: String?, r: GitRepository): Boolean {
        val rel = relOf(base, r) ?: return false
        // The supermodule (rel "") is never treated as a leader, whatever the grouping says.
        return rel.isNotEmpty() && (grouping?.isLeader(rel) == true)
    }

    /** Sort rank that puts leaders (0) before everything else (1). */
    private fun leaderFirst(grouping: Grouping?, base: String?, r: GitRepository): Int =
        if (isLeaderRepo(grouping, base, r)) 0 else 1

    /**
     * Sorted children of [parent]. At the top level ([parent] == null) the base repo
     * comes first; at every level leaders come before the rest, then grouping order,
     * then name.
     */
    private fun childrenSorted(
        childrenOf: Map<GitRepository?, List<GitRepository>>,
        base: String?,
        grouping: Grouping?,
        parent: GitRepository?,
    ): List<GitRepository> {
        // Leaders before members, then grouping order, then display name.
        val rest = Comparator<GitRepository> { a, b ->
            compareValues(leaderFirst(grouping, base, a), leaderFirst(grouping, base, b))
        }.thenComparator { a, b ->
            compareValues(orderKey(grouping, base, a), orderKey(grouping, base, b))
        }.thenComparator { a, b ->
            compareValues(a.root.name.lowercase(Locale.ROOT), b.root.name.lowercase(Locale.ROOT))
        }
        val cmp = if (parent == null) {
            Comparator<GitRepository> { a, b ->
                // Base (root supermodule) is always first.
                val ba = norm(a.root.path) == base
                val bb = norm(b.root.path) == base
                // The arguments are swapped so that the base (true) sorts before everything else
                // (false).
                compareValues(bb, ba) // true (1) sorts before false (0)
            }.then(rest)
        } else {
            rest
        }
        return (childrenOf[parent] ?: emptyList()).sortedWith(cmp)
    }

    /**
     * Pre-order tree. Roots are ordered by the same child comparator used at the
     * top level: base first, then leaders, then the rest.
     */
    fun ordered(repos: List<GitRepository>, basePath: String?, grouping: Grouping? = null): List<Node> {
        // An empty input gives an empty list before any lookups are built.
        if (repos.isEmpty()) return emptyList()
        val base = basePath?.let { norm(it) }
        val relToRepo: Map<String, GitRepository> =
            repos.mapNotNull { r -> relOf(base, r)?.takeIf { it.isNotEmpty() }?.let { it to r } }.toMap()
        val superRepo: GitRepository? = base?.let { b -> repos.firstOrNull { norm(it.root.path) == b } }

        // parentOf drives the tree shape.
        val parentOf: Map<GitRepository, GitRepository?> = repos.associateWith { r ->
            val rel = relOf(base, r)
            // A leader named by leaderOf counts only when isLeader confirms it. Otherwise the repo
            // falls through to the later branches. rel!! holds because the takeIf above passes
            // only when rel is not null.
            val leaderRel = grouping?.takeIf { rel != null }?.leaderOf(rel!!)?.takeIf { grouping.isLeader(it) }
            when {
                // A grouped repo points at its leader, or the supermodule when the
                // leader is not among the repositories.
                leaderRel != null -> relToRepo[leaderRel] ?: superRepo
                // A leader always sits under the supermodule.
                grouping != null && rel != null && rel.isNotEmpty() &&
                    grouping.isLeader(rel) -> superRepo
                else -> inferredParent(repos, r)
            }
        }
        // Repos whose parent is null are grouped under the null key. childrenOf[null] is therefore
        // the top-level forest.
        val childrenOf = repos.groupBy { parentOf[it] }

        val out = ArrayList<Node>()
        fun visit(repo: GitRepository, depth: Int) {
            // childCount is taken from the same sorted list that is recursed into, so isParent
            // matches the rows emitted below this one.
            val kids = childrenSorted(childrenOf, base, grouping, repo)
            // Leadership is recomputed from the path for each row.
            val rel = relOf(base, repo)
            val isLeader = grouping != null && rel != null && rel.isNotEmpty() && grouping.isLeader(rel)
            out += Node(repo, depth, kids.size, leader = isLeader)
            kids.forEach { visit(it, depth + 1) }
        }
        // Top-level forest: base first, then leaders, then the rest by grouping
        // order and name.
        childrenSorted(childrenOf, base, grouping, null).forEach { visit(it, 0) }
        return out
    }
}
