/*
 * Reads and writes Git Flow settings kept as gitflow.* keys in the repository's git config, and
 * turns each high-level flow action into an ordered list of git argument lists. Config reads and
 * branch checks run git synchronously on the caller's thread with a 10-second timeout. Each flow
 * action instead hands its list to runSequence, which runs the commands one by one in a
 * cancellable background task and stops at the first non-zero exit. Whatever the outcome, the
 * repository state and OkoGitRepoService are then refreshed and the result is reported through the
 * "OkoGit" notification group.
 */
package com.torlavan.okogit.git

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.util.GitCli
import git4idea.repo.GitRepository

/**
 * Soporte de Git Flow: configuración, validaciones y operaciones de alto nivel.
 *
 * Todas las operaciones que tocan el repo se ejecutan en background con
 * cancelación, ejecutando una secuencia de comandos `git` y refrescando el
 * cache del repo al terminar.
 */
object GitFlow {

    /**
     * Fallback develop name, used both when gitflow.branch.develop is unset and to look for a
     * develop branch locally or on origin.
     */
    const val DEFAULT_DEVELOP = "develop"

    /**
     * Lee la config Git Flow del repo.
     * @return null si el repo no parece ser un repo Git Flow (ni siquiera un
     *   branch develop). Si hay develop pero faltan algunas claves git-config,
     *   devuelve una config parcial igual (los prefijos se rellenan con defaults).
     */
    fun readConfig(repo: GitRepository): GitFlowConfig? {
        // cfg yields null for a missing key, a failed command or a blank value, so an empty
        // develop setting counts as no Git Flow config at all.
        val develop = cfg(repo, "gitflow.branch.develop")
        if (develop == null) {
            // No hay config Git Flow en git-config; ¿el branch develop existe al menos?
            val hasDevelop = branchExists(repo, DEFAULT_DEVELOP) || remoteBranchExists(repo, DEFAULT_DEVELOP)
            // Only the literal name develop is checked, under refs/heads and refs/remotes/origin;
            // a repo whose develop branch has another name and no config yields null.
            if (!hasDevelop) return null
            // Hay develop pero sin git-config: proponer master detectado y defaults.
            return GitFlowConfig(
                master = detectMaster(repo),
                develop = DEFAULT_DEVELOP,
                featurePrefix = "feature/",
                releasePrefix = "release/",
                hotfixPrefix = "hotfix/",
                versionTagPrefix = "",
                persisted = false
            )
        }
        // persisted=true only means the develop key was found; master and every prefix may still
        // come from defaults or detection.
        val master = cfg(repo, "gitflow.branch.master") ?: detectMaster(repo)
        return GitFlowConfig(
            master = master,
            develop = develop,
            featurePrefix = cfg(repo, "gitflow.prefix.feature") ?: "feature/",
            releasePrefix = cfg(repo, "gitflow.prefix.release") ?: "release/",
            hotfixPrefix = cfg(repo, "gitflow.prefix.hotfix") ?: "hotfix/",
            versionTagPrefix = cfg(repo, "gitflow.prefix.versiontag") ?: "",
            persisted = true
        )
    }

    /** Escribe las claves Git Flow en la config local del repositorio. */
    fun persistConfig(repo: GitRepository, config: GitFlowConfig) {
        // Six separate `git config` calls without a scope flag, so each value goes to the
        // repository's local config; it runs synchronously on the calling thread.
        listOf(
            "gitflow.branch.master" to config.master,
            "gitflow.branch.develop" to config.develop,
            "gitflow.prefix.feature" to config.featurePrefix,
            "gitflow.prefix.release" to config.releasePrefix,
            "gitflow.prefix.hotfix" to config.hotfixPrefix,
            "gitflow.prefix.versiontag" to config.versionTagPrefix
        ).forEach { (k, v) -> GitCli.git(repo.root.path, arrayOf("config", k, v), 10_000) }
    }

    /** Detecta el branch master: prefiere `main`, luego `master`, luego el current branch. */
    fun detectMaster(repo: GitRepository): String = when {
        // Only local refs/heads are checked: with local main and master both present the result is
        // "main", and with neither it is the current branch, or "main" on a detached HEAD.
        branchExists(repo, "main") -> "main"
        branchExists(repo, "master") -> "master"
        else -> repo.currentBranch?.name ?: "main"
    }

    private fun cfg(repo: GitRepository, key: String): String? {
        // `git config --get` exits with a non-zero code when the key is absent, which is mapped to
        // null.
        val out = GitCli.git(repo.root.path, arrayOf("config", "--get", key), 10_000)
        return if (out.exitCode == 0) out.stdout.trim().takeIf { it.isNotEmpty() } else null
    }

    private fun branchExists(repo: GitRepository, name: String): Boolean =
        GitCli.git(repo.root.path, arrayOf("rev-parse", "--verify", "--quiet", "refs/heads/$name"), 10_000).exitCode == 0

    fun localBranchExists(repo: GitRepository, name: String): Boolean = branchExists(repo, name)

    /**
     * The remote name is fixed to origin here and in every push and fetch below.
     */
    fun remoteBranchExists(repo: GitRepository, branch: String): Boolean =
        GitCli.git(repo.root.path, arrayOf("rev-parse", "--verify", "--quiet", "refs/remotes/origin/$branch"), 10_000).exitCode == 0

    // ---------- Operaciones de proceso (background) ----------

    /** Secuencia de inicialización: persiste config y crea develop desde master si no existe. */
    fun initFlow(project: Project, repo: GitRepository, config: GitFlowConfig) {
        // Unlike persistConfig, the config writes here run inside the background sequence, so a
        // failure stops the remaining steps and is reported.
        val steps = mutableListOf<List<String>>()
        steps += listOf("config", "gitflow.branch.master", config.master)
        steps += listOf("config", "gitflow.branch.develop", config.develop)
        steps += listOf("config", "gitflow.prefix.feature", config.featurePrefix)
        steps += listOf("config", "gitflow.prefix.release", config.releasePrefix)
        steps += listOf("config", "gitflow.prefix.hotfix", config.hotfixPrefix)
        steps += listOf("config", "gitflow.prefix.versiontag", config.versionTagPrefix)
        // Existence is checked now, before the task starts; `git branch` creates develop from
        // master without switching the current branch.
        if (!branchExists(repo, config.develop)) {
            steps += listOf("branch", config.develop, config.master)
        }
        runSequence(project, repo, "Git Flow init", steps)
    }

    fun featureStart(project: Project, repo: GitRepository, config: GitFlowConfig, name: String) {
        // For example, prefix "feature/" and name "login" give feature/login, created from develop
        // and checked out.
        val branch = "${config.featurePrefix}$name"
        runSequence(project, repo, "Feature start ($branch)", listOf(
            listOf("checkout", "-b", branch, config.develop)
        ))
    }

    fun featureFinish(project: Project, repo: GitRepository, config: GitFlowConfig, branch: String,
                      pushDevelop: Boolean = false, deleteRemote: Boolean = false) {
        val steps = mutableListOf<List<String>>()
        steps += listOf("checkout", config.develop)
        // --no-ff forces a merge commit even when develop could fast-forward, keeping the
        // feature's commits grouped under one merge.
        steps += listOf("merge", "--no-ff", branch, "-m", "Merge branch '$branch' into ${config.develop}")
        // Deletion uses -d, which git refuses for unmerged branches; it runs before the optional
        // pushes, so a failed push leaves the local branch already deleted.
        steps += listOf("branch", "-d", branch)
        if (pushDevelop) steps += listOf("push", "origin", config.develop)
        if (deleteRemote) steps += listOf("push", "origin", "--delete", branch)
        runSequence(project, repo, "Feature finish ($branch)", steps)
    }

    fun releaseStart(project: Project, repo: GitRepository, config: GitFlowConfig, version: String) {
        val branch = "${config.releasePrefix}$version"
        runSequence(project, repo, "Release start ($branch)", listOf(
            listOf("checkout", "-b", branch, config.develop)
        ))
    }

    fun releaseFinish(project: Project, repo: GitRepository, config: GitFlowConfig, branch: String,
                      version: String, tagMessage: String) {
        // Prefix "v" and version "1.2.0" give tag v1.2.0; with the default empty prefix the tag is
        // just the version.
        val tag = "${config.versionTagPrefix}$version"
        // Master is merged and tagged first so the annotated tag points at the release merge on
        // master; develop then receives the same branch. Nothing is pushed.
        val steps = listOf(
            listOf("checkout", config.master),
            listOf("merge", "--no-ff", branch, "-m", "Merge branch '$branch'"),
            listOf("tag", "-a", tag, "-m", tagMessage),
            listOf("checkout", config.develop),
            listOf("merge", "--no-ff", branch, "-m", "Merge branch '$branch' into ${config.develop}"),
            listOf("branch", "-d", branch)
        )
        runSequence(project, repo, "Release finish ($branch)", steps)
    }

    /** Release sin branch de release: mergea develop en master, etiqueta y publica ambos junto al tag. */
    fun releaseLite(project: Project, repo: GitRepository, config: GitFlowConfig, version: String,
                    tagMessage: String) {
        val tag = "${config.versionTagPrefix}$version"
        // The fetch and --ff-only merge bring local master to origin's state first; if local
        // master has diverged, that merge fails and the sequence stops before develop is merged.
        val steps = listOf(
            listOf("fetch", "origin", config.master),
            listOf("checkout", config.master),
            listOf("merge", "--ff-only", "origin/${config.master}"),
            listOf("merge", "--no-ff", config.develop, "-m", "Merge branch '${config.develop}' into ${config.master}"),
            listOf("tag", "-a", tag, "-m", tagMessage),
            listOf("checkout", config.develop),
            listOf("merge", "--ff-only", config.master),
            listOf("push", "origin", config.master),
            listOf("push", "origin", tag),
            listOf("push", "origin", config.develop)
        )
        runSequence(project, repo, "Release lite ($tag)", steps)
    }

    /** Avanza develop (fast-forward) hasta master actualizado desde origin y lo publica. */
    fun realignDevelop(project: Project, repo: GitRepository, config: GitFlowConfig) {
        // Both merges are --ff-only, so develop is only moved forward; if develop has commits not
        // in master, the sequence stops before pushing.
        val steps = listOf(
            listOf("fetch", "origin", config.master),
            listOf("checkout", config.master),
            listOf("merge", "--ff-only", "origin/${config.master}"),
            listOf("checkout", config.develop),
            listOf("merge", "--ff-only", config.master),
            listOf("push", "origin", config.develop)
        )
        runSequence(project, repo, "Re-alinear ${config.develop} a ${config.master}", steps)
    }

    fun hotfixStart(project: Project, repo: GitRepository, config: GitFlowConfig, version: String) {
        // Hotfixes branch from master, not develop, so they carry only released code.
        val branch = "${config.hotfixPrefix}$version"
        runSequence(project, repo, "Hotfix start ($branch)", listOf(
            listOf("checkout", "-b", branch, config.master)
        ))
    }

    fun hotfixFinish(project: Project, repo: GitRepository, config: GitFlowConfig, branch: String,
                     version: String, tagMessage: String) {
        val tag = "${config.versionTagPrefix}$version"
        // The same merge, tag and delete order as releaseFinish, with the hotfix branch as source.
        val steps = listOf(
            listOf("checkout", config.master),
            listOf("merge", "--no-ff", branch, "-m", "Merge branch '$branch'"),
            listOf("tag", "-a", tag, "-m", tagMessage),
            listOf("checkout", config.develop),
            listOf("merge", "--no-ff", branch, "-m", "Merge branch '$branch' into ${config.develop}"),
            listOf("branch", "-d", branch)
        )
        runSequence(project, repo, "Hotfix finish ($branch)", steps)
    }

    /** Descarga develop desde origin y crea el branch local que lo sigue. */
    fun downloadDevelop(project: Project, repo: GitRepository, config: GitFlowConfig) {
        runSequence(project, repo, "Descargar ${config.develop}", listOf(
            listOf("fetch", "origin", config.develop),
            listOf("branch", "--track", config.develop, "origin/${config.develop}")
        ))
    }

    /** Publica el branch indicado en origin con upstream. */
    fun publish(project: Project, repo: GitRepository, branch: String) {
        // -u records origin/branch as upstream so later pulls and pushes need no arguments.
        runSequence(project, repo, "Publish ($branch)", listOf(
            listOf("push", "-u", "origin", branch)
        ))
    }

    private fun runSequence(project: Project, repo: GitRepository, title: String, steps: List<List<String>>) {
        // The true argument makes the task cancellable from the progress UI.
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: $title", true) {
            override fun run(indicator: ProgressIndicator) {
                var failure: String? = null
                for (args in steps) {
                    // Cancellation is checked only between commands; a running git call continues
                    // until it exits or hits its 300-second timeout.
                    if (indicator.isCanceled) {
                        failure = "(cancelado)"
                        break
                    }
                    indicator.text = "git ${args.joinToString(" ")}"
                    val out = GitCli.git(repo.root.path, args.toTypedArray(), 300_000)
                    if (out.exitCode != 0) {
                        // Output from both streams is concatenated and trimmed so the notification
                        // shows the git error text under the failed command.
                        failure = "Falló: git ${args.joinToString(" ")}\n${(out.stdout + out.stderr).trim()}"
                        break
                    }
                }
                // The update and refresh run even after a failure, since earlier steps may already
                // have changed branches or refs.
                repo.update()
                ApplicationManager.getApplication().invokeLater {
                    // The refresh is posted to the UI thread and skipped if the project was closed
                    // while the task ran.
                    if (!project.isDisposed) project.getService(OkoGitRepoService::class.java)?.refreshAsync()
                }
                if (failure == null) {
                    notify(project, "$title: completado.", NotificationType.INFORMATION)
                } else {
                    notify(project, "$title\n$failure", NotificationType.WARNING)
                }
            }
        })
    }

    private fun notify(project: Project, message: String, type: NotificationType) {
        // The notification group is looked up by the "OkoGit" id each time.
        NotificationGroupManager.getInstance().getNotificationGroup("OkoGit")
            .createNotification(message, type).notify(project)
    }
}
