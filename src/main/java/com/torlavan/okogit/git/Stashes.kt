package com.torlavan.okogit.git

import com.torlavan.okogit.util.GitCli

/**
 * Stashes are LOCAL-ONLY: `git stash` keeps them inside the current machine's clone and does not
 * push them anywhere, so a stash left behind is work that never travels between teams.
 */
object Stashes {

    /** Stash count for one repo; `0` on failure. */
    fun count(path: String): Int {
        val r = GitCli.git(path, "stash", "list", timeoutMs = 30_000)
        // Failure reads as no stashes, so that repo is left out of the warning.
        if (r.exitCode != 0) return 0
        // One line per stash, e.g. three listed entries give 3.
        return r.stdout.lineSequence().count { it.isNotBlank() }
    }

    /**
     * Logs a warning listing every repo (superproject and each submodule) that still holds stashes.
     */
    fun warnIfAny(base: String, log: (String) -> Unit) {
        val withStashes = mutableListOf<Pair<String, Int>>()
        // Repos with zero stashes are left out; if every repo has none, nothing is logged.
        count(base).let { if (it > 0) withStashes += "(superproyecto)" to it }
        for (rel in SubmoduleBranch.submodulePaths(base)) {
            count("$base/$rel").let { if (it > 0) withStashes += rel to it }
        }
        if (withStashes.isNotEmpty()) {
            log("⚠ Hay stashes locales que NO viajan entre equipos (se quedan solo en esta máquina):")
            withStashes.forEach { (where, n) -> log("   • $where: $n stash(es)") }
        }
    }
}
