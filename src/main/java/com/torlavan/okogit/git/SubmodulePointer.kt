package com.torlavan.okogit.git

import com.intellij.openapi.util.io.FileUtil
import com.torlavan.okogit.util.GitCli

/**
 * Puntero de un submódulo dentro de su superproyecto (un gitlink) sin UI.
 */
object SubmodulePointer {

    /**
     * aligned needs a nonempty head, so two failed rev-parse calls that both return empty never
     * count as aligned.
     */
    data class Info(
        val superPath: String,
        val rel: String,
        val head: String,
        val recorded: String,
        val describe: String
    ) {
        /** True si el HEAD del submódulo coincide con el puntero registrado en el super. */
        val aligned: Boolean get() = head.isNotEmpty() && head == recorded
    }

    /** Puntero del worktree en [path], o null si no es submódulo ([path] es el
     *  toplevel de su worktree). */
    fun info(path: String): Info? {
        val superOut = GitCli.git(path, arrayOf("rev-parse", "--show-superproject-working-tree"), 10_000)
        val superPath = superOut.stdout.trim().trimEnd('/')
        if (superOut.exitCode != 0 || superPath.isEmpty()) return null
        // Both sides use forward slashes so the prefix strip also matches Windows paths.
        val rel = FileUtil.toSystemIndependentName(path).trimEnd('/')
            .removePrefix("${FileUtil.toSystemIndependentName(superPath)}/")
        if (rel.isEmpty()) return null
        val head = GitCli.git(path, arrayOf("rev-parse", "HEAD"), 10_000).stdout.trim()
        // HEAD:rel resolves the gitlink SHA committed in the super's HEAD, not the index, and is
        // empty if none is committed, which keeps aligned false.
        val recorded = GitCli.git(superPath, arrayOf("rev-parse", "HEAD:$rel"), 10_000).stdout.trim()
        // With --always, describe gives an abbreviated SHA when no tag is reachable.
        val describe = GitCli.git(path, arrayOf("describe", "--tags", "--always"), 10_000).stdout.trim()
        return Info(superPath, rel, head, recorded, describe)
    }

    /** Mensaje sugerido por defecto para fijar el puntero. */
    fun suggestedMessage(info: Info): String =
        "fija ${info.rel} en ${info.describe.ifEmpty { info.head.take(7) }}"

    /**
     * Fija el puntero: `git add` + `git commit` limitado al gitlink en el super
     * (pathspec), de modo que nunca arrastra cambios pendientes ajenos. No hace
     * push. Loguea con el formato `$ cmd`. True si el commit se creó.
     */
    fun pin(info: Info, message: String, log: (String) -> Unit): Boolean {
        log("── ${info.rel}   $ git -C <super> add -- ${info.rel}")
        val add = GitCli.git(info.superPath, arrayOf("add", "--", info.rel), 60_000)
        if (add.exitCode != 0) {
            log("✗ no se pudo preparar el puntero: ${(add.stderr + add.stdout).trim()}")
            return false
        }
        log("$ git -C <super> commit -m \"$message\" -- ${info.rel}")
        // The pathspec after -- limits the commit to this gitlink and leaves other staged changes
        // uncommitted.
        val commit = GitCli.git(info.superPath, arrayOf("commit", "-m", message, "--", info.rel), 60_000)
        (commit.stdout + commit.stderr).trim().takeIf { it.isNotEmpty() }?.let(log)
        return if (commit.exitCode == 0) {
            log("   ✓ puntero de ${info.rel} fijado en el superproyecto (falta subirlo: Push del super)")
            true
        } else {
            log("✗ el commit del puntero falló (exit ${commit.exitCode})")
            false
        }
    }
}
