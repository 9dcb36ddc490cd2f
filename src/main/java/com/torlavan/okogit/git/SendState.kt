/*
 * Publishes the superproject and its submodules with `git push --recurse-submodules=on-demand`
 * inside an IntelliJ background task. The task first logs any local stashes, then runs
 * `preflight`, which reports uncommitted changes in every repo and, in submodules with a detached
 * HEAD, a commit that no remote branch contains. If any issues are found, they are logged and
 * shown in a yes/no dialog on the UI thread, and the push runs only on "yes". Afterwards the
 * output and exit code are logged, and a repo-service refresh is queued on the UI thread.
 */
package com.torlavan.okogit.git

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.util.GitCli

/**
 * "Enviar estado": publica el estado de trabajo (superproyecto + submódulos) con
 * `git push --recurse-submodules=on-demand`, tras una revisión previa.
 */
object SendState {

    fun run(project: Project, log: (String) -> Unit) {
        // Without a base path there is no repo to check, so it logs and returns before any task
        // starts.
        val base = project.basePath ?: run { log("No hay carpeta base de proyecto."); return }
        ProgressManager.getInstance().run(object : Task.Backgroundable(
            project, "OkoGit: enviando estado (push coordinado)", true
        ) {
            override fun run(indicator: ProgressIndicator) {
                log("========== Enviar estado ==========")
                Stashes.warnIfAny(base, log)

                indicator.text = "revisión previa (cambios sin commitear, commits sin publicar)"
                val issues = preflight(base)
                if (issues.isNotEmpty()) {
                    issues.forEach { log("✗ $it") }
                    var send = false
                    // invokeAndWait blocks this background thread until the dialog closes, so
                    // `send` holds the answer by the time it is read.
                    ApplicationManager.getApplication().invokeAndWait {
                        send = Messages.showYesNoDialog(
                            project,
                            "La revisión previa ha encontrado esto:\n\n" +
                                    issues.joinToString("\n") { "• $it" } +
                                    "\n\nSi envías ahora, el otro equipo recibirá un estado incompleto o irreproducible.",
                            "OkoGit: revisión previa del envío",
                            "Enviar de todos modos",
                            "Cancelar",
                            Messages.getWarningIcon(),
                        ) == Messages.YES
                    }
                    if (!send) {
                        log("Envío cancelado tras la revisión previa.")
                        return
                    }
                    log("⚠ Envías con avisos pendientes, a petición expresa.")
                }

                indicator.text = "git push --recurse-submodules=on-demand"
                log("$ git push --recurse-submodules=on-demand")
                // The timeout of 300_000 ms is five minutes, which leaves room for a push that
                // also pushes submodules.
                val r = GitCli.git(
                    base, "push", "--recurse-submodules=on-demand", timeoutMs = 300_000,
                )
                if (r.stdout.isNotBlank()) log(r.stdout)
                if (r.stderr.isNotBlank()) log(r.stderr)
                // A failed push is only logged; the refresh below is still queued.
                log(if (r.exitCode == 0) "✓ estado enviado" else "✗ el push falló (exit ${r.exitCode})")
                log("========== completado ==========")

                // This runs after the task body, when the project may already be disposed, hence
                // the check.
                ApplicationManager.getApplication().invokeLater {
                    if (!project.isDisposed) {
                        project.getService(OkoGitRepoService::class.java)?.refreshAsync()
                    }
                }
            }
        })
    }

    /** Superproyecto y submódulos: árbol limpio y, con cabeza separada, commit publicado en un remoto. */
    internal fun preflight(base: String): List<String> {
        val issues = mutableListOf<String>()
        // Only the superproject excludes OkoGitConfigSync.EXCLUDE_PATHSPECS, so changes there do
        // not count; submodules are checked in full.
        if (!isClean(base, excludeConfig = true)) {
            issues += "(superproyecto): cambios sin commitear — commitéalos con «Commit…» en su pestaña."
        }
        for (rel in SubmoduleBranch.submodulePaths(base)) {
            val path = "$base/$rel"
            if (!isClean(path)) {
                issues += "$rel: cambios sin commitear — commitéalos con «Commit…» en su pestaña."
            }
            // Con cabeza separada, el commit de HEAD debe existir en alguna rama remota.
            val headAttached = GitCli.git(path, "symbolic-ref", "--quiet", "HEAD", timeoutMs = 15_000)
                .exitCode == 0
            // `symbolic-ref --quiet HEAD` exits non-zero only when HEAD is detached, so attached
            // branches skip the remote check.
            if (!headAttached) {
                val branchesWithHead = GitCli.git(path, "branch", "-r", "--contains", "HEAD", timeoutMs = 60_000)
                // Blank output means no remote-tracking branch holds the commit; a failed command
                // also yields blank output and is reported the same way.
                if (branchesWithHead.stdout.isBlank()) {
                    issues += "$rel: su commit no existe en ningún remoto — publica la rama o el tag " +
                            "que lo contenga (o ponlo en rama y púlsala)."
                }
            }
        }
        // An empty list lets `run` push straight away with no dialog.
        return issues
    }

    private fun isClean(path: String, excludeConfig: Boolean = false): Boolean {
        // `--porcelain` prints one line per changed or untracked file, so a clean tree means exit
        // 0 with blank output; a failed status counts as not clean.
        val args = mutableListOf("status", "--porcelain")
        if (excludeConfig) {
            // `--` makes git read the appended entries as pathspecs rather than options.
            args += "--"
            args += OkoGitConfigSync.EXCLUDE_PATHSPECS
        }
        val st = GitCli.git(path, *args.toTypedArray(), timeoutMs = 60_000)
        return st.exitCode == 0 && st.stdout.isBlank()
    }
}
