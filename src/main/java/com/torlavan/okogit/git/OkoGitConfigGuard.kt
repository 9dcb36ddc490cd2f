package com.torlavan.okogit.git

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.torlavan.okogit.util.GitCli

/**
 * Protege .idea/okogit.xml frente a un pull: si tiene cambios sin commitear, avisa al usuario y,
 * opcionalmente, la commitea antes de permitir la operación.
 */
object OkoGitConfigGuard {
    const val CONFIG_REL = ".idea/okogit.xml"

    /**
     * @return true si el llamador puede continuar; false si el usuario canceló o no se pudo commitear
     *   la configuración.
     */
    fun protectBeforePull(project: Project, base: String, log: (String) -> Unit): Boolean {
        // Guarda el proyecto para que .idea/okogit.xml esté al día antes de mirar Git.
        ApplicationManager.getApplication().invokeAndWait { runCatching { project.save() } }
        // Porcelain output is empty when the file has no changes; an ignored file is not listed
        // either, so it passes.
        val st = GitCli.git(base, arrayOf("status", "--porcelain", "--", CONFIG_REL), 30_000)
        if (st.stdout.isBlank()) return true // sin cambios sin commitear, nada que proteger.

        // Stays CANCEL unless the dialog assigns a choice, so by default the caller stops.
        var choice = Messages.CANCEL
        ApplicationManager.getApplication().invokeAndWait {
            choice = Messages.showYesNoCancelDialog(
                project,
                "Tu configuración de OkoGit ($CONFIG_REL) tiene cambios sin commitear que el pull " +
                    "podría perder (p.ej. stacks).\n\n¿Commitearla antes de continuar?",
                "OkoGit: proteger configuración",
                "Commitear y continuar",
                "Continuar sin commitear",
                "Cancelar",
                Messages.getWarningIcon(),
            )
        }
        return when (choice) {
            Messages.YES -> {
                // -f para añadirla aunque esté ignorada.
                val add = GitCli.git(base, arrayOf("add", "-f", "--", CONFIG_REL), 30_000)
                if (add.exitCode != 0) {
                    log("✗ No se pudo preparar $CONFIG_REL: ${(add.stderr + add.stdout).trim()}")
                    return false
                }
                val commit = GitCli.git(
                    base,
                    arrayOf("commit", "-m", "chore(okogit): configuración del proyecto", "--", CONFIG_REL),
                    30_000,
                )
                if (commit.exitCode != 0) {
                    log("✗ No se pudo commitear $CONFIG_REL: ${(commit.stderr + commit.stdout).trim()}")
                    return false
                }
                log("✓ Configuración de OkoGit commiteada ($CONFIG_REL) antes de recibir estado.")
                true
            }
            Messages.NO -> {
                log("⚠ Continúas sin commitear $CONFIG_REL: sus cambios (p.ej. stacks) podrían perderse con el pull.")
                true
            }
            else -> {
                log("Operación cancelada para proteger la configuración de OkoGit.")
                false
            }
        }
    }
}
