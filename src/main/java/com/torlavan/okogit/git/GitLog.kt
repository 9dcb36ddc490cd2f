/*
 * Runs git through GitCli in the repository root and parses its text output into commit lists, a
 * sha-to-source map, commit details and file contents. The log formats join fields with the unit
 * separator, which parseCommit and sourceMap split on. A nonzero git exit code yields an empty
 * list, map or string.
 */
package com.torlavan.okogit.git

import com.torlavan.okogit.util.GitCli
import git4idea.repo.GitRepository

/** git log → CommitInfo. */
object GitLog {

    private const val SEP = "\u001f"   // git lo escribe como %x1f

    fun load(repo: GitRepository, revs: List<String>, allBranches: Boolean, limit: Int): List<CommitInfo> {
        // Seven fields in order: hash, parents, author, date, decorations, subject, source ref;
        // parseCommit reads them by these positions.
        val fmt = "%H%x1f%P%x1f%an%x1f%ad%x1f%d%x1f%s%x1f%S"
        val args = mutableListOf(
            "log", "--source", "--decorate=full", "--date=short",
            "-n", limit.toString(), "--pretty=format:$fmt",
        )
        // --all wins and ignores revs; with neither, git logs from HEAD.
        if (allBranches) args.add("--all")
        else if (revs.isNotEmpty()) args.addAll(revs)
        val out = GitCli.git(repo.root.path, *args.toTypedArray(), timeoutMs = 30_000)
        if (out.exitCode != 0) return emptyList()
        // Each nonblank output line is parsed as one commit.
        return out.stdout.lineSequence().filter { it.isNotBlank() }.map { parseCommit(it) }.toList()
    }

    /** sha → source ref (branch the commit came from). */
    fun sourceMap(repo: GitRepository, limit: Int): Map<String, String> {
        val out = GitCli.git(
            repo.root.path, "log", "--all", "--source",
            "-n", limit.toString(), "--pretty=format:%H%x1f%S",
            timeoutMs = 30_000,
        )
        if (out.exitCode != 0) return emptyMap()
        return out.stdout.lineSequence().filter { it.isNotBlank() }.mapNotNull { line ->
            val p = line.split(SEP)
            // Lines with fewer than two fields are dropped.
            if (p.size >= 2) p[0] to p[1].trim() else null
        }.toMap()
    }

    fun detail(repo: GitRepository, hash: String): CommitDetail {
        val cwd = repo.root.path
        // A failed show leaves the body empty; only trailing newlines are trimmed.
        val body = GitCli.git(cwd, "show", "-s", "--format=%B", hash, timeoutMs = 15_000)
            .takeIf { it.exitCode == 0 }?.stdout?.trimEnd('\n').orEmpty()
        // -m with --first-parent lists a merge's changes against its first parent, so merges
        // report files too.
        val files = GitCli.git(
            cwd, "show", "--name-status", "--format=",
            "-m", "--first-parent", hash, timeoutMs = 15_000,
        )
        val changed = if (files.exitCode != 0) emptyList() else
            files.stdout.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { line ->
                val cols = line.split('\t').filter { it.isNotEmpty() }
                // Status is the first column and the path the last, so for a rename line (status,
                // old, new) the new path is kept.
                if (cols.size < 2) null else ChangedFile(cols[0], cols.last())
            }.distinctBy { it.path }.toList()
        return CommitDetail(body, changed)
    }

    fun fileContent(repo: GitRepository, rev: String, path: String): String =
        GitCli.git(repo.root.path, "show", "$rev:$path", timeoutMs = 30_000).let {
            // A missing path or bad revision gives an empty string, the same as an empty file.
            if (it.exitCode == 0) it.stdout else ""
        }

    private fun parseCommit(line: String): CommitInfo {
        val p = line.split(SEP)
        // Missing trailing fields become empty strings, so a line holding only hash and parents
        // gets a blank author and subject.
        fun part(i: Int) = p.getOrElse(i) { "" }
        // Decorations such as " (HEAD -> refs/heads/x)" become "HEAD -> refs/heads/x".
        return CommitInfo(
            hash = part(0),
            parents = part(1).trim().split(" ").filter { it.isNotBlank() },
            author = part(2),
            date = part(3),
            refs = part(4).trim().removePrefix("(").removeSuffix(")").trim(),
            subject = part(5),
            sourceRef = part(6).trim(),
        )
    }
}
