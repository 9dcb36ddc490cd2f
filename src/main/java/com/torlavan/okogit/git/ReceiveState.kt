package com.torlavan.okogit.git

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.util.GitCli

/**
 * Recibir estado:
 * 1) pull --ff-only en el raíz
 * 2) sync/update de todos los submódulos (incl. anidados)
 *
 * Además:
 * 3) En cada submódulo sin cambios locales, si alguna rama local o remota ya
 *    apunta al commit recibido, lo deja en esa rama; si no, prueba a avanzar la
 *    rama configurada solo si el commit fijado queda por delante (ff-only),
 *    y si no se puede, lo deja en detached sin perder nada.
 */
object ReceiveState {

    fun run(project: Project, log: (String) -> Unit) {
        val base = project.basePath ?: run {
            log("No hay carpeta base de proyecto.")
            return
        }

        ProgressManager.getInstance().run(object : Task.Backgroundable(
            project,
            "OkoGit: recibiendo estado (pull + submódulos + ramas)",
            true
        ) {
            override fun run(indicator: ProgressIndicator) {
                // Each guard runs before the pull; if either declines, the pull and submodule
                // steps are skipped and nothing in the working trees changes.
                if (!OkoGitConfigGuard.protectBeforePull(project, base, log)) return
                if (!DetachedWorkGuard.protectBeforeReposition(project, base, log)) return

                log("========== Recibir estado ==========")

                indicator.text = "git pull --ff-only"
                log("$ git pull --ff-only")
                val pull = GitCli.git(base, "pull", "--ff-only", timeoutMs = 300_000)
                if (pull.stdout.isNotBlank()) log(pull.stdout)
                if (pull.stderr.isNotBlank()) log(pull.stderr)

                // A non-zero exit aborts before sync and update, so the submodules stay on their
                // previously pinned commits.
                if (pull.exitCode != 0) {
                    log("✗ El pull no es fast-forward (hay divergencia). Resuelve la integración a mano (merge/rebase) y vuelve a ejecutar «Recibir estado». Se aborta para no romper nada.")
                    return
                }

                indicator.text = "git submodule sync --recursive"
                log("$ git submodule sync --recursive")
                // Sync runs before update so URL changes in .gitmodules reach the submodule config
                // before fetching; only its stderr is logged and its exit code is not checked.
                GitCli.git(base, "submodule", "sync", "--recursive", timeoutMs = 120_000).also {
                    if (it.stderr.isNotBlank()) log(it.stderr)
                }

                indicator.text = "git submodule update --init --recursive"
                log("$ git submodule update --init --recursive")
                val upd = GitCli.git(
                    base,
                    "submodule", "update", "--init", "--recursive",
                    timeoutMs = 600_000
                )
                if (upd.stdout.isNotBlank()) log(upd.stdout)
                if (upd.stderr.isNotBlank()) log(upd.stderr)

                // Reencontrar rama en cada submódulo tras el update.
                indicator.text = "dejando los submódulos en el commit recibido"
                val paths = SubmoduleBranch.submodulePaths(base)
                if (paths.isEmpty()) {
                    log("(sin submódulos)")
                } else {
                    for (rel in paths) {
                        val full = "$base/$rel"

                        // No tocar submódulos con trabajo sin commitear.
                        val dirty = GitCli.git(full, "status", "--porcelain", timeoutMs = 60_000).stdout
                        // Porcelain output also lists untracked files, so any untracked file is
                        // enough to skip the reattach.
                        if (dirty.isNotBlank()) {
                            log("• $rel: cambios locales sin commitear; se deja en el commit fijado (detached).")
                            continue
                        }

                        attachIfFree(full, rel, log)
                    }
                }

                Stashes.warnIfAny(base, log)

                log("========== completado ==========")

                // Marca el contacto remoto del raíz y de los submódulos y refresca el estado.
                ApplicationManager.getApplication().invokeLater {
                    // invokeLater runs later on the UI thread, and the project may have been
                    // closed by then.
                    if (project.isDisposed) return@invokeLater
                    project.getService(OkoGitRepoService::class.java)?.let {
                        it.markRemoteContact(base, true)
                        for (rel in paths) it.markRemoteContact("$base/$rel", true)
                        it.rescanRoots()
                        it.refreshAsync()
                    }
                }
            }
        })
    }

    /**
     * Tras el update donde quedó el submódulo (usualmente detached). Si el HEAD
     * coincide con la punta de un branch local o remoto, hace checkout; si no, intenta
     * avanzar la rama configurada solo si el commit fijado queda por delante
     * (fast-forward). Si no puede, lo deja en detached HEAD sin perder trabajo.
     */
    private fun attachIfFree(full: String, rel: String, log: (String) -> Unit) {
        val head = GitCli.git(full, "rev-parse", "HEAD", timeoutMs = 15_000).stdout.trim()
        // An empty HEAD means rev-parse failed, so there is no commit to attach and the submodule
        // is left as it is.
        if (head.isEmpty()) return

        val desired = SubmoduleBranch.resolveBranch(full)

        // 1) Algún branch local o remoto ya apunta a este mismo commit.
        val pointing = GitCli.git(
            full,
            "for-each-ref", "--points-at", head,
            "--format=%(refname)", "refs/heads", "refs/remotes",
            timeoutMs = 15_000
        ).stdout.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.endsWith("/HEAD") }
            .toList()
        // Preferir siempre un branch local sobre uno remoto.
        val local = pointing.filter { it.startsWith("refs/heads/") }.map { it.removePrefix("refs/heads/") }
        // The full ref name tells local from remote: a local branch may hold a slash
        // ("feature/x"), a remote one keeps its remote prefix ("origin/main").
        val remote = pointing.filter { it.startsWith("refs/remotes/") }.map { it.removePrefix("refs/remotes/") }
        // The order is the configured local branch, then any local branch, then the remote of the
        // configured branch, then any remote.
        val pick = local.firstOrNull { it == desired }
            ?: local.firstOrNull()
            ?: remote.firstOrNull { it.substringAfter('/') == desired }
            ?: remote.firstOrNull()
        if (pick != null) {
            // For "origin/main" this checks out "main".
            val name = if (pick in local) pick else pick.substringAfter('/')
            val co = GitCli.git(full, "checkout", name, timeoutMs = 60_000)
            // A local branch of that name may lag behind its remote: then HEAD is not the received
            // commit, so it goes back to that commit (detached) and step 2 is tried.
            if (co.exitCode == 0 && GitCli.git(full, "rev-parse", "HEAD", timeoutMs = 15_000).stdout.trim() == head) {
                log("   ✓ $rel: en rama '$name', que ya apunta al commit recibido")
                return
            }
            if (co.exitCode == 0) GitCli.git(full, "checkout", head, timeoutMs = 60_000)
            // If the checkout fails, step 2 is still tried.
            else if (co.stderr.isNotBlank()) log(co.stderr)
        }

        // 2) El commit recibido está por delante del branch configurado:
        // checkout de ese branch y avance fast-forward hasta el commit recibido.
        if (desired != null) {
            val tip = GitCli.git(full, "rev-parse", "--verify", "--quiet", desired, timeoutMs = 15_000).stdout.trim()
            // With --quiet an unknown ref prints nothing, so an empty tip skips the ancestry test;
            // is-ancestor also passes when tip equals head.
            val aheadOk = tip.isNotEmpty() &&
                GitCli.git(full, "merge-base", "--is-ancestor", tip, head, timeoutMs = 15_000).exitCode == 0
            if (aheadOk) {
                val co = GitCli.git(full, "checkout", desired, timeoutMs = 60_000)
                if (co.exitCode == 0) {
                    // ff-only: mueve el branch solo si el commit recibido está por
                    // delante; si falla, vuelve al commit recibido en detached.
                    val ff = GitCli.git(full, "merge", "--ff-only", head, timeoutMs = 60_000)
                    if (ff.exitCode == 0) {
                        log("   ✓ $rel: en rama '$desired', adelantada al commit recibido")
                        return
                    }
                    // This returns to the received commit, detached, so a failed fast-forward
                    // leaves the branch unmoved and HEAD unchanged.
                    GitCli.git(full, "checkout", head, timeoutMs = 60_000)
                }
                if (co.stderr.isNotBlank()) log(co.stderr)
            }
        }

        // 3) Sin rama que reencontrar: dejarlo en detached HEAD en el commit
        // recibido. No se crea ningún branch.
        val described = GitCli.git(full, "describe", "--tags", "--always", timeoutMs = 15_000)
            .stdout.trim().ifEmpty { head.take(7) }
        val hint = if (desired != null) " ('$desired' diverge o va por delante)" else ""
        log("• $rel: queda en $described (detached) — es el commit enviado; ninguna rama coincide$hint.")
    }

}
