package com.torlavan.okogit.git

import com.torlavan.okogit.util.GitCli

/**
 * Detección pura por git CLI (sin UI): ramas esperadas de los submódulos.
 */
object SubmoduleBranch {

    /** Rutas de submódulos registrados (relativas al super), o vacío. */
    fun submodulePaths(base: String): List<String> {
        val st = GitCli.git(base, arrayOf("submodule", "status", "--recursive"), 120_000)
        if (st.exitCode != 0) return emptyList()
        // Each status line is a state prefix glued to the SHA, then the path, then an optional
        // describe in parentheses, so token 1 is the path.
        return st.stdout.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapNotNull { it.split(Regex("\\s+")).getOrNull(1) }
            .toList()
    }

    /**
     * Rama esperada del submódulo en [path], por cascada:
     * 1) `submodule.<name>.branch` de .gitmodules del super (si existe y no es ".");
     * 2) `.` ⇒ rama actual del HEAD del super;
     * 3) sin super (standalone) o sin branch útil ⇒ default remoto (`origin/HEAD`).
     * Nulo ⇒ no resoluble.
     */
    fun resolveBranch(path: String): String? {
        val spOut = GitCli.git(path, arrayOf("rev-parse", "--show-superproject-working-tree"), 10_000)
        val sp = spOut.stdout.trim().trimEnd('/')
        if (spOut.exitCode == 0 && sp.isNotEmpty()) {
            val rel = path.removePrefix("$sp/")
            val name = GitCli.git(
                sp, arrayOf("config", "-f", ".gitmodules", "--get-regexp", "\\.path$"), 10_000
            ).takeIf { it.exitCode == 0 }?.stdout?.lineSequence()
                ?.map { it.trim() }
                ?.mapNotNull { line ->
                    val p = line.split(Regex("\\s+"), limit = 2)
                    // Keys look like submodule.<name>.path, and the name is taken only from a line
                    // whose value exactly matches rel.
                    if (p.size == 2 && p[1] == rel) p[0].removePrefix("submodule.").removeSuffix(".path") else null
                }
                ?.firstOrNull()
            if (name != null) {
                val b = GitCli.git(sp, arrayOf("config", "-f", ".gitmodules", "--get", "submodule.$name.branch"), 10_000)
                    .stdout.trim()
                if (b == ".") {
                    // `branch = .` ⇒ seguir la rama ACTUAL del superproyecto.
                    val spb = GitCli.git(sp, arrayOf("rev-parse", "--abbrev-ref", "HEAD"), 10_000)
                        .stdout.trim()
                    // HEAD here means the super is detached, so there is no branch and the remote
                    // default is used instead.
                    if (spb.isNotEmpty() && spb != "HEAD") return spb
                } else if (b.isNotEmpty()) {
                    return b
                }
            }
        }
        // Super: sin branch útil ⇒ default remoto (origin/HEAD). Standalone: lo mismo.
        val def = GitCli.git(path, arrayOf("symbolic-ref", "--short", "refs/remotes/origin/HEAD"), 10_000)
        // symbolic-ref --short gives a value such as origin/main, returned as main; an empty
        // result becomes null.
        return if (def.exitCode == 0) def.stdout.trim().removePrefix("origin/").ifEmpty { null } else null
    }
}
