/*
 * Runs one BatchOp over a list of repositories in a single cancellable background task, one git
 * call at a time, and streams the output through the log callback. Afterwards it records remote
 * contact for network operations and rereads refs unless the operation was STATUS. It then
 * refreshes statuses before calling onDone.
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

/** Ejecuta una operación sobre varios repos en segundo plano, secuencial y con progreso. */
object BatchOps {
    fun run(
        project: Project,
        repos: List<GitRepository>,
        op: BatchOp,
        onDone: (() -> Unit)? = null,
        log: (String) -> Unit,
    ) {
        // An empty list logs a note and returns without starting a task, so onDone is not called
        // in that case.
        if (repos.isEmpty()) {
            log("(sin repositorios seleccionados)")
            return
        }
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: ${op.label} en ${repos.size} repos", true) {
            override fun run(indicator: ProgressIndicator) {
                log("========== ${op.label} (${repos.size} repos) ==========")
                val service = project.getService(OkoGitRepoService::class.java)
                var ok = 0
                var fail = 0
                for ((i, repo) in repos.withIndex()) {
                    // Cancellation is checked only between repositories; a running git call
                    // finishes first, and the summary line still prints.
                    if (indicator.isCanceled) { log("(cancelado)"); break }
                    // The fraction counts repositories already started. With 4 repos, for example,
                    // it shows 0.25 while the second one runs.
                    indicator.fraction = i.toDouble() / repos.size
                    indicator.text = "${op.label}: ${repo.root.name}"
                    log("── ${repo.root.name}   $ git ${op.args.joinToString(" ")}")
                    val out = GitCli.git(repo.root.path, *op.args.toTypedArray(), timeoutMs = 300_000)
                    // stdout and stderr are joined and trimmed, so output is logged only when
                    // either stream has text.
                    val text = (out.stdout + out.stderr).trim()
                    if (text.isNotEmpty()) log(text)
                    if (out.exitCode == 0) { ok++; log("   ✓ OK") } else { fail++; log("   ✗ exit ${out.exitCode}") }
                    when (op) {
                        // fetch --all contacta con todos los remotos
                        BatchOp.FETCH -> service?.markRemoteContact(repo.root.path, out.exitCode == 0, markFailure = true)
                        BatchOp.PULL, BatchOp.PUSH -> service?.markRemoteContact(repo.root.path, out.exitCode == 0)
                        BatchOp.STATUS -> {}
                    }
                }
                log("========== fin: $ok OK, $fail con error ==========\n")
                if (op != BatchOp.STATUS) service?.rereadRefs(repos)
                // With a service, onDone is passed to refreshStatuses as its completion callback.
                // Without one, onDone is posted to the UI thread through invokeLater.
                if (service != null) service.refreshStatuses { onDone?.invoke() }
                else onDone?.let { ApplicationManager.getApplication().invokeLater { it() } }
            }
        })
    }
}
