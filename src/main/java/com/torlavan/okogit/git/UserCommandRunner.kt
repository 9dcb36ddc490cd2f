/*
 * Runs a user-defined shell command in a background task over working directories chosen by the
 * command's scope, sending each output line to the caller's log callback. `run` works out the
 * target directories on the calling thread, expanding macros and resolving relative paths for a
 * custom directory. If no directory is left, it logs a message and stops. The background task
 * visits the directories in order and skips any that do not exist. After the loop it asks the repo
 * service to refresh, posted to the UI thread.
 */
package com.torlavan.okogit.git

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.settings.CommandScope
import com.torlavan.okogit.settings.UserCommand
import com.torlavan.okogit.util.GitCli

import git4idea.repo.GitRepository

import java.io.File

/**
 * Ejecuta los comandos de usuario en background, una carpeta destino por vez, con la salida
 * en streaming al log. "Cada repo seleccionado" usa la raíz de cada repo seleccionado.
 */
object UserCommandRunner {

    /**
     * Replaces the literal $PROJECT_DIR$ and $USER_HOME$ tokens; when the base path or home
     * property is null, that token stays in the string unchanged.
     */
    private fun expandMacros(project: Project, s: String): String {
        var r = s
        project.basePath?.let { r = r.replace("\$PROJECT_DIR\$", it) }
        System.getProperty("user.home")?.let { r = r.replace("\$USER_HOME\$", it) }
        return r
    }

    /** Una ruta relativa se resuelve contra la base del proyecto. */
    private fun resolveAgainstBase(base: String?, path: String): String {
        val f = File(path)
        // For example, base "/p" with "sub" gives "/p/sub", while an absolute path or a null base
        // returns the path as given.
        return if (f.isAbsolute || base == null) path else File(base, path).path
    }

    fun run(project: Project, cmd: UserCommand, selectedRepos: List<GitRepository>, log: (String) -> Unit) {
        // Destinos = carpetas de trabajo. Una carpeta relativa se resuelve contra la base del proyecto.
        val dirs: List<String> = when (cmd.scope) {
            CommandScope.PROJECT_BASE -> listOfNotNull(project.basePath)
            // This yields at most one directory; a blank workingDir gives an empty list, which
            // triggers the early return below.
            CommandScope.CUSTOM_DIR -> listOf(cmd.workingDir)
                .filter { it.isNotBlank() }
                .map { resolveAgainstBase(project.basePath, expandMacros(project, it)) }
            CommandScope.EACH_SELECTED_REPO -> selectedRepos.map { it.root.path }
        }

        if (dirs.isEmpty()) { log("(${cmd.name}: sin directorio destino — marca repos o revisa el ámbito)"); return }

        // The true flag makes the task cancellable, but cancellation is only checked between
        // directories, so a command already running is not stopped by this loop.
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: ${cmd.name}", true) {
            override fun run(indicator: ProgressIndicator) {
                log("========== ${cmd.name} ==========")
                for ((i, d) in dirs.withIndex()) {
                    if (indicator.isCanceled) { log("(cancelado)"); break }
                    // Progress is set before each directory, so with 3 directories it goes 0,
                    // 0.33, 0.67 and never reaches 1 inside the loop.
                    indicator.fraction = i.toDouble() / dirs.size
                    indicator.text = "${cmd.name}: $d"
                    log("── $d   $ ${cmd.command}")
                    if (!File(d).isDirectory) {
                        log("   ✗ la carpeta de trabajo no existe: $d (revisa el ámbito/carpeta del script)")
                        continue
                    }
                    val code = try {
                        // The command goes through a login bash shell with macros expanded again
                        // here; an exception is logged and mapped to -1 so the loop moves on to
                        // the next directory.
                        GitCli.execStreaming(d, listOf("bash", "-lc", expandMacros(project, cmd.command)), 600_000) { log(it) }
                    } catch (e: Exception) { log("   ✗ no se pudo ejecutar: ${e.message}"); -1 }
                    log(if (code == 0) "   ✓ OK" else "   ✗ exit $code")
                }
                log("========== fin ==========\n")
                // The refresh also runs after a cancelled loop; if the service is null, nothing is
                // refreshed.
                ApplicationManager.getApplication().invokeLater {
                    project.getService(OkoGitRepoService::class.java)?.refreshAsync()
                }
            }
        })
    }
}
