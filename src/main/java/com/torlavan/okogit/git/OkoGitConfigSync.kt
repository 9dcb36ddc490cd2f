package com.torlavan.okogit.git

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.util.GitCli
import java.io.File

/**
 * Synchronises the project's OkoGit configuration files through git:
 *
 *  - `.idea/okogit.xml`
 *  - `.idea/okogit-vault.age`
 *
 * Three operations, driven by what the remote actually has:
 *
 *  - [check]   — fetch + compare and report (in sync / unsent / incoming / diverged).
 *  - [send]    — stage + commit the existing config files, then `git push`.
 *  - [receive] — `git fetch` + check out the config files the remote has.
 *
 * This class never touches the crypto/passphrase — it only moves the files through git.
 */
object OkoGitConfigSync {

    val CONFIG_FILES = listOf(".idea/okogit.xml", ".idea/okogit-vault.age")
    /**
     * Matches the whole tree except the config files, using git's exclude magic pathspec.
     */
    val EXCLUDE_PATHSPECS = listOf(".") + CONFIG_FILES.map { ":(exclude)$it" }

    /** Where the project's config stands relative to its remote. */
    fun state(project: Project): ConfigSyncState {
        val base = project.basePath ?: return ConfigSyncState.UNKNOWN
        val upstream = upstreamOf(base) ?: return ConfigSyncState.UNKNOWN

        // Passed after "--" so diff and rev-list only look at the config files.
        val pathspec = CONFIG_FILES.toTypedArray()
        // Any difference of the config files between the remote upstream and the working tree.
        val changed = GitCli.git(base,
            arrayOf("diff", "--name-only", upstream, "--", *pathspec), 30000)
        // The diff compares the upstream tree with the working tree, so uncommitted edits count as
        // differences too.
        if (changed.exitCode != 0) return ConfigSyncState.UNKNOWN
        // diff does not list config files never added to git (even in an ignored .idea); they
        // are local changes still to send.
        val untracked = GitCli.git(base,
            arrayOf("ls-files", "--others", "--", *pathspec), 30000).stdout.isNotBlank()
        // No output means identical content, so this is IN_SYNC even when the branches have
        // different commits.
        if (changed.stdout.isBlank() && !untracked) return ConfigSyncState.IN_SYNC

        // There is a difference; decide which side moved by comparing commit counts
        // restricted to the config pathspecs.
        val uncommitted = untracked || GitCli.git(base,
            arrayOf("diff", "--name-only", "HEAD", "--", *pathspec), 30000)
            .stdout.isNotBlank()
        // Only commits that touch the config files are counted. A failed count reads as 0.
        val ahead = countRange(base, "$upstream..HEAD", pathspec)   // local commits not yet on remote
        val behind = countRange(base, "HEAD..$upstream", pathspec)  // remote commits not yet local

        // An uncommitted edit counts as a local change even when no local commit exists.
        val localChanges = uncommitted || ahead > 0
        // A difference with no local changes and no counted remote commits, for example when
        // rev-list failed, also ends up as INCOMING.
        return when {
            localChanges && behind > 0 -> ConfigSyncState.DIVERGED
            localChanges -> ConfigSyncState.UNSENT
            else -> ConfigSyncState.INCOMING
        }
    }

    private fun countRange(base: String, range: String, pathspec: Array<String>): Int {
        val r = GitCli.git(base, arrayOf("rev-list", "--count", range, "--", *pathspec), 30000)
        // A failing or unparsable rev-list gives 0, never an error.
        return if (r.exitCode == 0) r.stdout.trim().toIntOrNull() ?: 0 else 0
    }

    /** Fetches and reports the current config state asynchronously. */
    fun check(project: Project, log: (String) -> Unit) {
        val base = project.basePath ?: run { log("No hay carpeta base de proyecto."); return }
        ProgressManager.getInstance().run(object :
            Task.Backgroundable(project, "OkoGit: comprobar configuración", true) {
            override fun run(indicator: ProgressIndicator) {
                log("========== Comprobar configuración ==========")
                val fetch = GitCli.git(base, arrayOf("fetch"), 120000)
                // The state is still computed after a failed fetch, against the last fetched
                // upstream ref.
                markContact(project, base, success = fetch.exitCode == 0)
                if (fetch.exitCode != 0) {
                    fetch.stderr.trim().takeIf { it.isNotEmpty() }?.let(log)
                }
                val msg = when (state(project)) {
                    ConfigSyncState.IN_SYNC -> "✓ Configuración al día con el remoto."
                    ConfigSyncState.UNSENT -> "⬆ Tienes configuración SIN ENVIAR (usa «Enviar configuración»)."
                    ConfigSyncState.INCOMING -> "⬇ Hay configuración NUEVA en el remoto (usa «Recibir configuración»)."
                    ConfigSyncState.DIVERGED -> "⚠ Configuración DIVERGENTE: cambios locales y remotos (envía o recibe según convenga)."
                    ConfigSyncState.UNKNOWN -> "? No se puede determinar (¿sin upstream/remoto?)."
                }
                log(msg)
                fireConfigChanged(project)
                log("========== completado ==========")
            }
        })
    }

    /** Commits + pushes the local config files. */
    fun send(project: Project, log: (String) -> Unit) {
        val base = project.basePath ?: run { log("No hay carpeta base de proyecto."); return }
        // Persist pending edits before reading the files from disk.
        ApplicationManager.getApplication().invokeAndWait {
            runCatching { project.save() }
        }

        ProgressManager.getInstance().run(object :
            Task.Backgroundable(project, "OkoGit: enviar configuración", true) {
            override fun run(indicator: ProgressIndicator) {
                log("========== Enviar configuración ==========")
                // Only config files that exist on disk are staged and committed. A missing one is
                // skipped.
                val present = CONFIG_FILES.filter { File(base, it).exists() }
                if (present.isEmpty()) {
                    log("(no hay ficheros de configuración que enviar)")
                    return
                }

                // Stage only the config files (tracked or new). -f in case .idea is ignored.
                val add = GitCli.git(base, arrayOf("add", "-f", "--", *present.toTypedArray()), 30000)
                if (add.exitCode != 0) {
                    log("✗ git add: ${(add.stderr + add.stdout).trim()}")
                    return
                }
                // `--quiet` exits 0 when nothing is staged for these paths. Any other exit code,
                // including an error, leads to a commit attempt.
                val staged = GitCli.git(base,
                    arrayOf("diff", "--cached", "--quiet", "--", *present.toTypedArray()), 30000)
                if (staged.exitCode == 0) {
                    log("• Nada nuevo que commitear en la config (ya estaba commiteada).")
                } else {
                    // With paths after "--", only these files go into the commit. Other staged
                    // changes stay staged.
                    val commit = GitCli.git(base,
                        arrayOf("commit", "-m", "chore(okogit): configuración", "--",
                            *present.toTypedArray()), 30000)
                    if (commit.exitCode != 0) {
                        log("✗ git commit: ${(commit.stderr + commit.stdout).trim()}")
                        return
                    }
                    log("✓ Config commiteada: ${present.joinToString(", ")}")
                }

                log("$ git push")
                // Push runs even when nothing new was committed, so earlier unpushed config
                // commits still go out.
                val push = GitCli.git(base, arrayOf("push"), 300000)
                (push.stdout + push.stderr).trim().takeIf { it.isNotEmpty() }?.let(log)
                if (push.exitCode == 0) {
                    log("✓ Configuración enviada.")
                    // Contact is recorded only on success. A failed push records nothing.
                    markContact(project, base)
                } else {
                    log("✗ push falló (exit ${push.exitCode}).")
                }
                fireConfigChanged(project)
                log("========== completado ==========")
            }
        })
    }

    /** Fetches and checks out the config from the remote. */
    fun receive(project: Project, log: (String) -> Unit) {
        val base = project.basePath ?: run { log("No hay carpeta base de proyecto."); return }

        // If the user has uncommitted local config changes, warn before clobbering them.
        val dirty = GitCli.git(base,
            arrayOf("status", "--porcelain", "--", *CONFIG_FILES.toTypedArray()), 30000)
            .stdout.isNotBlank()
        if (dirty) {
            // Read after invokeAndWait returns, so the dialog's answer is already set.
            var proceed = false
            ApplicationManager.getApplication().invokeAndWait {
                proceed = Messages.showYesNoDialog(project,
                    "Tu configuración local de OkoGit tiene cambios sin commitear que se " +
                        "**sobrescribirían** al recibir la del remoto.\n\n" +
                        "¿Sobrescribir con la del remoto?\n" +
                        "(Cancela y usa «Enviar configuración» si quieres conservar la tuya.)",
                    "OkoGit: recibir configuración",
                    "Sobrescribir", "Cancelar",
                    Messages.getWarningIcon()) == Messages.YES
            }
            if (!proceed) {
                log("Recepción de configuración cancelada.")
                return
            }
        }

        ProgressManager.getInstance().run(object :
            Task.Backgroundable(project, "OkoGit: recibir configuración", true) {
            override fun run(indicator: ProgressIndicator) {
                log("========== Recibir configuración ==========")
                log("$ git fetch")
                val fetch = GitCli.git(base, arrayOf("fetch"), 120000)
                fetch.stderr.trim().takeIf { it.isNotEmpty() }?.let(log)
                // A failed fetch does not stop receiving. The previously fetched upstream ref is
                // used.
                markContact(project, base, success = fetch.exitCode == 0)

                val upstream = upstreamOf(base)
                if (upstream == null) {
                    log("✗ El super no tiene upstream/remoto; no se puede recibir.")
                    return
                }
                // Only check out files that actually exist on the remote; the remote
                // may lack one of them.
                val available = CONFIG_FILES.filter {
                    // `cat-file -e` exits 0 only when the path exists in the upstream tree.
                    GitCli.git(base, arrayOf("cat-file", "-e", "$upstream:$it"), 15000).exitCode == 0
                }
                if (available.isEmpty()) {
                    log("(el remoto no tiene ficheros de configuración)")
                    return
                }
                // Overwrites both the index and the working tree for these paths without
                // committing. Afterwards [state] reports IN_SYNC, because it compares against
                // upstream.
                val co = GitCli.git(base, arrayOf("checkout", upstream, "--", *available.toTypedArray()), 60000)
                if (co.exitCode != 0) {
                    log("✗ git checkout: ${(co.stderr + co.stdout).trim()}")
                    return
                }
                log("✓ Configuración recibida: ${available.joinToString(", ")}")
                log("  (el IDE recarga .idea/*.xml al cambiar en disco; reinicia PhpStorm si algo no se refleja)")
                // Ask the IDE to notice the files changed on disk, then re-read our config.
                LocalFileSystem.getInstance()
                    .refreshAndFindFileByPath("$base/.idea")?.refresh(true, true)
                fireConfigChanged(project)
                log("========== completado ==========")
            }
        })
    }

    /** Upstream tracking ref ("origin/main"), falling back to origin/<branch> if it exists. */
    private fun upstreamOf(base: String): String? {
        val up = GitCli.git(base,
            arrayOf("rev-parse", "--abbrev-ref", "--symbolic-full-name", "@{upstream}"), 15000)
        if (up.exitCode == 0 && up.stdout.isNotBlank()) return up.stdout.trim()
        // Fallback: same-named branch on origin.
        val branch = GitCli.git(base, arrayOf("rev-parse", "--abbrev-ref", "HEAD"), 15000)
            .stdout.trim()
        // A detached HEAD prints "HEAD", which has no same-named branch to fall back to.
        if (branch.isEmpty() || branch == "HEAD") return null
        val candidate = "origin/$branch"
        // `--verify --quiet` exits non-zero without output when the ref is missing.
        val ok = GitCli.git(base, arrayOf("rev-parse", "--verify", "--quiet", candidate), 15000)
            .exitCode == 0
        return if (ok) candidate else null
    }

    /** Records the outcome of a remote contact in [OkoGitRepoService]. */
    private fun markContact(project: Project, base: String, success: Boolean = true) {
        // Called from background tasks. The project may be disposed before this runs on the EDT.
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            project.getService(OkoGitRepoService::class.java)
                ?.markRemoteContact(base, success)
        }
    }

    /** Publishes a repository-mapping change so listeners pick up the changed config state. */
    private fun fireConfigChanged(project: Project) {
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            // The mapping-updated topic is reused as the signal for listeners to re-read the
            // config state.
            project.messageBus.syncPublisher(VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED).mappingChanged()
        }
    }
}
