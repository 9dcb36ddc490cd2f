/*
 * Runs one branch operation across a root repository and its submodules, visiting the root first
 * and then the submodules in list order, inside a cancellable background task. Each git call goes
 * through GitCli with a timeout in milliseconds, and each command is echoed to the caller's log
 * callback together with its combined output. Create, switch, merge and delete all end by
 * scheduling refresh so the repo service reloads its state. Coordinated lists the local branch
 * names that every repo shares, which the UI can then offer. ResolveBase and pick choose the start
 * point for a branch that does not exist yet.
 */
package com.torlavan.okogit.git

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.util.GitCli
import git4idea.repo.GitRepository

/**
 * Operaciones sobre ramas que existen a la vez en el repo raíz y en sus submódulos.
 * Crear (existente, o nueva desde la base resuelta), cambiar (checkout), hacer merge en todos y borrar.
 *
 * Cada operación recorre los repos uno tras otro en una tarea en segundo plano y vuelca
 * en el log la salida de git de cada uno.
 *
 * Los merges con conflicto se quedan EN MERGING: no se auto-commitea ni se resuelve
 * el conflicto en código; se resuelve en el IDE.
 */
object CoordinatedBranch {

    /**
     * For each repo, this checks out the branch if it exists locally and otherwise creates it from
     * the resolveBase result. A failed checkout is only logged, and the loop still moves on to the
     * next repo.
     */
    fun create(project: Project, superRepo: GitRepository, submodules: List<GitRepository>, name: String, log: (String) -> Unit) {
        val all = listOf(superRepo) + submodules
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: creando rama coordinada '$name'", true) {
            override fun run(indicator: ProgressIndicator) {
                log("========== Rama coordinada: $name ==========")
                for (repo in all) {
                    indicator.text = repo.root.name
                    val r = repo.root.path
                    // Rev-parse with --verify and --quiet exits with 0 only when the ref resolves,
                    // so the exit code alone decides and the output is ignored.
                    val exists =
                        GitCli.git(r, arrayOf("rev-parse", "--verify", "--quiet", "refs/heads/$name"), 15_000).exitCode == 0
                    val args = if (exists) {
                        listOf("checkout", name)
                    } else {
                        val base = resolveBase(repo)
                        // When there is no base, checkout -b starts the new branch from the repo's
                        // current HEAD.
                        if (base != null) listOf("checkout", "-b", name, base) else listOf("checkout", "-b", name)
                    }
                    log("$ git -C ${repo.root.name} ${args.joinToString(" ")}")
                    // Stdout and stderr are joined and trimmed, so nothing is logged when git
                    // prints nothing.
                    val out = GitCli.git(repo.root.path, args.toTypedArray(), 60_000)
                    (out.stdout + out.stderr).trim().takeIf { it.isNotEmpty() }?.let(log)
                }
                log("========== completado ==========")
                refresh(project)
            }
        })
    }

    /** Base por defecto en un repo: develop (git-flow) → origin HEAD → main/master. null = dejarlo a git. */
    private fun resolveBase(repo: GitRepository): String? {
        val r = repo.root.path
        // The first candidate that exists wins. For example, if a git-flow develop name is
        // configured and that branch exists locally, its name is returned without querying origin
        // at all.
        GitFlow.readConfig(repo)?.develop?.let { d -> pick(r, d)?.let { return it } }
        val originHead = GitCli.git(r, arrayOf("symbolic-ref", "--short", "refs/remotes/origin/HEAD"), 10_000)
        if (originHead.exitCode == 0) {
            // The --short output looks like origin/main, and stripping the prefix leaves main.
            // Pick then looks for main locally first and then as origin/main.
            val d = originHead.stdout.trim().removePrefix("origin/")
            if (d.isNotEmpty()) pick(r, d)?.let { return it }
        }
        // Returns null when neither main nor master exists locally or on origin.
        return pick(r, "main") ?: pick(r, "master")
    }

    private fun localExists(r: String, b: String) =
        GitCli.git(r, arrayOf("rev-parse", "--verify", "--quiet", "refs/heads/$b"), 10_000).exitCode == 0

    private fun remoteExists(r: String, b: String) =
        GitCli.git(r, arrayOf("rev-parse", "--verify", "--quiet", "refs/remotes/origin/$b"), 10_000).exitCode == 0

    /**
     * A local branch is preferred. A branch that exists only on the remote comes back as origin/b,
     * so checkout -b starts the new branch at the remote tip.
     */
    private fun pick(r: String, b: String): String? = when {
        localExists(r, b) -> b
        remoteExists(r, b) -> "origin/$b"
        else -> null
    }

    /** Ramas presentes en TODOS los repos (super + submódulos), salvo las protegidas. */
    fun coordinated(superRepo: GitRepository, submodules: List<GitRepository>): List<String> {
        // Without submodules there is nothing to coordinate, so even the root's own branches are
        // not offered.
        if (submodules.isEmpty()) return emptyList()
        var common = superRepo.branches.localBranches.map { it.name }.toSet()
        for (s in submodules) {
            // The set narrows with each repo. For example, a root with {main, feat, x}, then
            // {main, feat}, then {feat} leaves {feat}. The loop stops as soon as the set is empty.
            common = common.intersect(s.branches.localBranches.map { it.name }.toSet())
            if (common.isEmpty()) break
        }
        // Main, master and develop are removed, and the rest is sorted alphabetically.
        return common.filter { it !in PROTECTED }.sorted()
    }

    /**
     * Only repos that already have the local branch are checked out. The others stay where they
     * are, so the repos can end up on different branches.
     */
    fun switch(project: Project, superRepo: GitRepository, submodules: List<GitRepository>, name: String, log: (String) -> Unit) {
        val all = listOf(superRepo) + submodules
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: cambiando a rama coordinada '$name'", true) {
            override fun run(indicator: ProgressIndicator) {
                log("========== Cambiar a rama coordinada: $name ==========")
                for (repo in all) {
                    indicator.text = repo.root.name
                    val r = repo.root.path
                    val exists =
                        GitCli.git(r, arrayOf("rev-parse", "--verify", "--quiet", "refs/heads/$name"), 15_000).exitCode == 0
                    if (!exists) {
                        log("• ${repo.root.name}: no tiene la rama; se omite.")
                        continue
                    }
                    log("$ git -C ${repo.root.name} checkout $name")
                    val out = GitCli.git(repo.root.path, arrayOf("checkout", name), 60_000)
                    (out.stdout + out.stderr).trim().takeIf { it.isNotEmpty() }?.let(log)
                }
                log("========== completado ==========")
                refresh(project)
            }
        })
    }

    /**
     * Merges the named branch into each repo's current branch. The --no-ff flag always creates a
     * merge commit, and its message names both branches.
     */
    fun merge(project: Project, superRepo: GitRepository, submodules: List<GitRepository>, name: String, log: (String) -> Unit) {
        val order = listOf(superRepo) + submodules
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: merge coordinado de '$name'", true) {
            override fun run(indicator: ProgressIndicator) {
                log("========== Merge coordinado (--no-ff): $name ==========")
                for (repo in order) {
                    indicator.text = repo.root.name
                    val r = repo.root.path
                    val exists =
                        GitCli.git(r, arrayOf("rev-parse", "--verify", "--quiet", "refs/heads/$name"), 15_000).exitCode == 0
                    if (!exists) {
                        log("• ${repo.root.name}: no tiene la rama; se omite.")
                        continue
                    }
                    // A null current branch means a detached HEAD, so there is no branch to merge
                    // into or to name in the message.
                    val cur = repo.currentBranch?.name
                    if (cur == null) {
                        log("• ${repo.root.name}: detached; se omite.")
                        continue
                    }
                    // A repo is skipped when the branch to merge is the one already checked out.
                    if (cur == name) {
                        log("• ${repo.root.name}: '$name' ya es la rama actual; se omite.")
                        continue
                    }
                    log("$ git -C ${repo.root.name} merge --no-ff $name")
                    // This call allows 300 seconds, while the other git calls here allow between
                    // 10 and 60.
                    val out = GitCli.git(
                        repo.root.path,
                        arrayOf("merge", "--no-ff", name, "-m", "Merge branch '$name' into $cur"),
                        300_000,
                    )
                    (out.stdout + out.stderr).trim().takeIf { it.isNotEmpty() }?.let(log)
                    // A nonzero exit is only reported. The loop goes on to the next repo and
                    // leaves this one in the middle of its merge.
                    if (out.exitCode != 0) {
                        log("  ⚠ ${repo.root.name}: conflicto/incidencia — queda en MERGING; resuélvelo en el IDE.")
                    }
                }
                log("========== completado ==========")
                refresh(project)
            }
        })
    }

    /**
     * When force is true, -D deletes the branch whatever its merge state. With -d, git may refuse
     * an unmerged branch, and that refusal only shows up in the log.
     */
    fun delete(project: Project, superRepo: GitRepository, submodules: List<GitRepository>, name: String, force: Boolean, log: (String) -> Unit) {
        val all = listOf(superRepo) + submodules
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: borrando rama coordinada '$name'", true) {
            override fun run(indicator: ProgressIndicator) {
                log("========== Borrar rama coordinada: $name ==========")
                // The flag is chosen once and then used for every repo.
                val flag = if (force) "-D" else "-d"
                for (repo in all) {
                    indicator.text = repo.root.name
                    val r = repo.root.path
                    val exists =
                        GitCli.git(r, arrayOf("rev-parse", "--verify", "--quiet", "refs/heads/$name"), 15_000).exitCode == 0
                    if (!exists) {
                        log("• ${repo.root.name}: no tiene la rama; se omite.")
                        continue
                    }
                    log("$ git -C ${repo.root.name} branch $flag $name")
                    val out = GitCli.git(repo.root.path, arrayOf("branch", flag, name), 30_000)
                    (out.stdout + out.stderr).trim().takeIf { it.isNotEmpty() }?.let(log)
                }
                log("========== completado ==========")
                refresh(project)
            }
        })
    }

    private fun refresh(project: Project) {
        // This runs on the UI thread after the task body returns. The disposed check guards
        // against the project having been closed in the meantime.
        ApplicationManager.getApplication().invokeLater {
            if (!project.isDisposed) project.getService(OkoGitRepoService::class.java)?.refreshAsync()
        }
    }

    /**
     * Only coordinated reads this set, so the other operations still accept these names.
     */
    private val PROTECTED = setOf("main", "master", "develop")
}
