package com.torlavan.okogit.git

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.torlavan.okogit.util.GitCli

/**
 * Guarda anti-pérdida para el reposicionamiento de submódulos.
 *
 * Un submódulo checkout-eado por SHA queda en HEAD desprendido. Los commits hechos
 * en ese HEAD desprendido sin crear rama NO están en ninguna rama, tag ni remoto:
 * al reposicionar a otro SHA quedan sin referencia y solo el reflog los conserva.
 *
 * Esta guarda lo detecta y ofrece conservarlo como rama nueva.
 */
object DetachedWorkGuard {

    /**
     * rel is relative to the base. path is base/rel, count is the number of commits outside any
     * ref, and head is the short SHA.
     */
    data class AtRisk(val rel: String, val path: String, val count: Int, val head: String)

    /** Submódulos con HEAD desprendido que tienen commits fuera de cualquier ref. */
    fun scan(base: String): List<AtRisk> {
        val out = mutableListOf<AtRisk>()
        for (rel in SubmoduleBranch.submodulePaths(base)) {
            val dir = "$base/$rel"
            // symbolic-ref falla → HEAD desprendido (checkout por SHA). Con rama adjunta sale 0:
            // allí no hay riesgo.
            val sym = GitCli.git(dir, arrayOf("symbolic-ref", "--quiet", "HEAD"), 15000)
            if (sym.exitCode == 0) continue
            // Commits alcanzables desde el HEAD desprendido que NO cuelgan de ninguna rama
            // local, tag ni remoto.
            val cnt = GitCli.git(
                dir, arrayOf("rev-list", "--count", "HEAD",
                    "--not", "--branches", "--tags", "--remotes"), 60000)
            // Output that is not a number, or a failed command, counts as 0, so that submodule is
            // treated as not at risk.
            val n = cnt.stdout.trim().toIntOrNull() ?: 0
            if (n > 0) {
                val head = GitCli.git(dir, arrayOf("rev-parse", "--short", "HEAD"), 15000).stdout.trim()
                out.add(AtRisk(rel, dir, n, head))
            }
        }
        return out
    }

    /**
     * Si hay trabajo en riesgo, avisa y ofrece crear una rama en cada submódulo que
     * lo conserve antes de que el reposicionamiento lo deje sin referencia.
     * @return true si se puede continuar; false si se cancela.
     */
    fun protectBeforeReposition(project: Project, base: String, log: (String) -> Unit): Boolean {
        val risky = scan(base)
        if (risky.isEmpty()) return true

        val listing = risky.joinToString("\n") {
            "• ${it.rel}: ${it.count} commit(s) en ${it.head}"
        }
        // The default is CANCEL. Any answer other than YES or NO, such as closing the dialog,
        // reaches the branch that aborts.
        var ans = Messages.CANCEL
        // invokeAndWait shows the dialog on the UI thread and blocks this thread until it returns,
        // so ans is set before the when.
        ApplicationManager.getApplication().invokeAndWait {
            ans = Messages.showYesNoCancelDialog(
                project,
                "Hay commits hechos con HEAD desprendido que no están en ninguna rama, tag ni remoto:\n\n" +
                    "$listing\n\n" +
                    "Al reposicionar los submódulos quedarían fuera de toda referencia (solo recuperables por el reflog, y con caducidad).\n\n" +
                    "¿Crear una rama en cada uno para conservarlos?",
                "OkoGit: trabajo en HEAD desprendido",
                "Crear rama y continuar",
                "Continuar sin crearla",
                "Cancelar",
                Messages.getWarningIcon()
            )
        }

        when (ans) {
            Messages.YES -> {
                var allOk = true
                for (r in risky) {
                    var name: String? = null
                    ApplicationManager.getApplication().invokeAndWait {
                        // The suggested name uses the last path segment in lowercase plus the
                        // short SHA. For example, "libs/Core" at "a1b2c3d" gives
                        // "wip/core-a1b2c3d".
                        name = Messages.showInputDialog(
                            project,
                            "Nombre de la rama que conservará los commits de ${r.rel}:",
                            "OkoGit: conservar trabajo de ${r.rel}",
                            null, "wip/${r.rel.substringAfterLast('/').lowercase()}-${r.head}", null
                        )?.trim()
                    }
                    val branch = name
                    // A null name (dialog cancelled) or a blank one skips only this submodule. The
                    // loop goes on with the rest.
                    if (branch.isNullOrEmpty()) {
                        log("• ${r.rel}: sin nombre de rama; sus ${r.count} commit(s) siguen en riesgo.")
                        allOk = false; continue
                    }
                    // checkout -b creates the branch at the current HEAD and attaches HEAD to it,
                    // so the commits become reachable from a branch.
                    val co = GitCli.git(r.path, arrayOf("checkout", "-b", branch), 60000)
                    (co.stdout + co.stderr).trim().let { if (it.isNotEmpty()) log(it) }
                    if (co.exitCode == 0) {
                        log("   ✓ ${r.rel}: commits conservados en la rama '$branch'")
                    } else {
                        log("   ✗ ${r.rel}: no se pudo crear la rama '$branch'")
                        allOk = false
                    }
                }
                if (!allOk) log("⚠ Revisa los avisos de arriba antes de continuar.")
                // Failures here only warn. The reposition goes ahead, and only the Cancel answer
                // stops it.
                return true
            }
            Messages.NO -> {
                log("⚠ Continúas sin conservar esos commits: quedarán fuera de toda ref (reflog: `git reflog`).")
                return true
            }
            else -> {
                log("Operación cancelada para no perder el trabajo en HEAD desprendido.")
                return false
            }
        }
    }
}
