package com.torlavan.okogit.util

import com.intellij.openapi.diagnostic.Logger

/**
 * Despliegue por SSH + rsync (sube ficheros y, con `delete`, elimina los que ya no
 * existen en local, respetando los exclude; opcionalmente permisos y propietario).
 * Usa el binario `ssh` del sistema, de modo que respeta ~/.ssh/config
 * con el usuario/host que el usuario haya puesto en la entrada.
 *
 * Si `rsync` no existe en el sistema, cae en un fallback `tar | ssh`
 * (sin info sobre ficheros transferidos o borrados).
 */
object SshDeploy {

    data class Result(
        val ok: Boolean,
        val method: String,
        val message: String,
        val transferredPaths: List<String> = emptyList(),
        val deletedPaths: List<String> = emptyList(),
    )

    /**
     * Ejecuta `cmd --version` para verificar si el binario está disponible.
     */
    private fun hasLocal(cmd: String): Boolean = try {
        val out = GitCli.exec(System.getProperty("user.home") ?: ".", listOf(cmd, "--version"), timeoutMs = 5_000)
        // `rsync --version` devuelve 0; `tar --version` también; `--version` inválido devuelve != 0 o stdout vacío.
        out.exitCode == 0 || out.stdout.isNotBlank()
    } catch (e: Exception) { false }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so `it's` becomes `'it'\''s'` and reaches the shell as one literal word.
     */
    private fun sh(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /**
     * Sube [localDir] a [host]:[remoteDir] por rsync (exclude y, con [delete], borrado).
     * Si rsync no está disponible localmente o falla, cae en fallback `tar | ssh`
     * (sin info de transferidos ni borrados).
     */
    fun deployDir(
        workDir: String,
        localDir: java.io.File,
        host: String,
        remoteDir: String,
        excludes: List<String>,
        chmod: String = "",
        userGroup: String = "",
        delete: Boolean = false,
    ): Result {
        if (!localDir.isDirectory) return Result(false, "-", "no existe el directorio local: ${localDir.path}")
        if (host.isBlank()) return Result(false, "-", "host SSH vacío")
        val remote = remoteDir.trimEnd('/')
        // Crea el remoto primero (idempotente).
        val mk = runRemote(workDir, host, "mkdir -p ${sh(remote)}")
        // A failed mkdir stops here, before any transfer is tried.
        if (!mk.ok) return Result(false, "-", "no se pudo preparar el destino: ${mk.message}")

        if (hasLocal("rsync")) {
            val r = rsync(workDir, localDir, host, remote, excludes, chmod, userGroup, delete)
            if (r.ok) return r
            // A failed rsync falls through to tar, whose result has no path lists.
            log.warn("rsync falló, probando tar sobre ssh: ${r.message}")
        }
        return tarOverSsh(workDir, localDir, host, remote, excludes, chmod, userGroup, delete)
    }

    /** Vista previa: lista lo que rsync realmente borraría sin tocar nada. */
    fun previewDeletions(
        workDir: String,
        localDir: java.io.File,
        host: String,
        remoteDir: String,
        excludes: List<String>,
    ): List<String>? {
        // Null means no preview could be made; an empty list means nothing would be deleted.
        if (!hasLocal("rsync")) return null
        if (!localDir.isDirectory || host.isBlank()) return null
        // BatchMode=yes makes ssh fail instead of prompting for a password or passphrase;
        // ConnectTimeout caps connecting at 10 seconds.
        val args = mutableListOf("rsync", "-a", "-n", "-v", "--delete", "-e", "ssh -o BatchMode=yes -o ConnectTimeout=10").apply {
            for (ex in excludes) { add("--exclude"); add(ex) }
            add(localDir.path.trimEnd('/') + "/")
            add("$host:${remoteDir.trimEnd('/')}/")
        }
        val out = GitCli.exec(workDir, args, timeoutMs = 5 * 60_000)
        if (out.exitCode != 0) return null
        // Dry-run verbose output prints each removal as "deleting <path>".
        return out.stdout.lineSequence()
            .filter { it.startsWith("deleting ") }
            .map { it.removePrefix("deleting ").trim() }
            .toList()
    }

    /** Ejecuta un comando shell remoto (p. ej. `systemctl restart`). */
    fun runRemote(workDir: String, host: String, command: String): Result {
        if (host.isBlank()) return Result(false, "ssh", "host SSH vacío")
        val out = GitCli.exec(workDir, listOf("ssh", "-o", "BatchMode=yes", "-o", "ConnectTimeout=10", host, command), timeoutMs = 5 * 60_000)
        val msg = (out.stdout + out.stderr).trim()
        return if (out.exitCode == 0) Result(true, "ssh", msg.ifBlank { "OK" })
        else Result(false, "ssh", msg.ifBlank { "ssh exit ${out.exitCode}" })
    }

    // ---- implementación ----

    private fun rsync(
        workDir: String,
        localDir: java.io.File,
        host: String,
        remoteDir: String,
        excludes: List<String>,
        chmod: String,
        userGroup: String,
        delete: Boolean,
    ): Result {
        val args = mutableListOf("rsync", "-az", "--itemize-changes", "-e", "ssh -o BatchMode=yes -o ConnectTimeout=10")
        if (delete) args += "--delete"
        if (chmod.isNotBlank()) args += "--chmod=$chmod"
        if (userGroup.isNotBlank()) args += "--chown=$userGroup"
        for (ex in excludes) { args += "--exclude"; args += ex }
        // The trailing slash makes rsync copy the contents of localDir into the target instead of
        // nesting the directory itself.
        args += localDir.path.trimEnd('/') + "/"
        args += "$host:$remoteDir/"
        val out = GitCli.exec(workDir, args, timeoutMs = 5 * 60_000)
        if (out.exitCode != 0) {
            val msg = (out.stderr + out.stdout).trim().ifBlank { "rsync exit ${out.exitCode}" }
            return Result(false, "rsync", msg)
        }
        val (uploaded, deleted) = parseItemized(out.stdout)
        val msg = if (uploaded.isEmpty() && deleted.isEmpty()) "OK (sin cambios)"
        else "OK (${uploaded.size} transferida(s)${if (deleted.isNotEmpty()) ", ${deleted.size} borrada(s)" else ""})"
        return Result(true, "rsync", msg, uploaded, deleted)
    }

    /** Filas de `--itemize-changes`: `>f...` uploaded; `*deleting   path` borrado; `cd...` dir. */
    private fun parseItemized(stdout: String): Pair<List<String>, List<String>> {
        val transferred = mutableListOf<String>()
        val deleted = mutableListOf<String>()
        stdout.lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .filter { it != "sending incremental file list" && !it.startsWith("sent ") && !it.startsWith("total size is") }
            .forEach { line ->
                val sep = line.indexOf(' ')
                // Skips lines with no space or a leading space, which carry no item code.
                if (sep <= 0) return@forEach
                val path = line.substring(sep + 1).trim()
                // Entries ending in "/" are directories and are left out of both lists.
                if (path.isEmpty() || path.endsWith("/")) return@forEach
                // Example: ">f+++++++++ src/a.kt" is counted as transferred "src/a.kt"; "*deleting
                // old/b.txt" is counted as deleted "old/b.txt".
                if (line.startsWith("*deleting")) deleted.add(path) else transferred.add(path)
            }
        return transferred to deleted
    }

    private fun tarOverSsh(
        workDir: String,
        localDir: java.io.File,
        host: String,
        remoteDir: String,
        excludes: List<String>,
        chmod: String,
        userGroup: String,
        delete: Boolean,
    ): Result {
        val parent = localDir.parentFile?.path ?: return Result(false, "tar", "sin directorio padre local")
        val name = localDir.name
        // Destino tar: el contenido de localDir va a remoteDir, se llame como se llame el local
        // (--strip-components=1 quita su nombre); la ruta remota ha de tener padre.
        remoteDir.substringBeforeLast('/', "").ifEmpty { return Result(false, "tar", "ruta remota inválida: $remoteDir") }
        val exArgs = excludes.joinToString(" ") { "--exclude=${sh(it.trimEnd('/'))}" }
        val post = if (userGroup.isNotBlank()) " && chown -R ${sh(userGroup)} ${sh(remoteDir)}" else ""
        // With delete, the whole remote directory is removed before unpacking, including remote
        // files that match the excludes.
        val pre = if (delete) "rm -rf ${sh(remoteDir)} && " else ""
        // chmod como rsync --chmod: D… a los directorios y F… a los archivos que trae el tar (tar -v
        // los lista en l), no al resto del remoto.
        val modes = chmod.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        fun chmodOf(other: Char) = modes.filter { it[0] != other }.joinToString(",") { it.removePrefix("D").removePrefix("F") }
            .let { if (it.isEmpty()) ":" else "chmod ${sh(it)}" }
        val perms = if (modes.isEmpty()) "" else " && (cd ${sh(remoteDir)} && printf '%s\\n' . \"\$l\" | while IFS= read -r p; do " +
            "[ -z \"\$p\" ] || if [ -d \"\$p\" ]; then ${chmodOf('F')} \"\$p\"; else ${chmodOf('D')} \"\$p\"; fi; done)"
        // El comando remoto se pasa como un único argumento entrecomillado.
        val remoteCmd = "${pre}mkdir -p ${sh(remoteDir)} && l=\$(tar xzvf - --strip-components=1 --show-transformed-names -C ${sh(remoteDir)})$perms$post"
        val pipeline = "tar czf - -C ${sh(parent)} $exArgs ${sh(name)} | " +
            "ssh -o BatchMode=yes -o ConnectTimeout=10 ${sh(host)} ${sh(remoteCmd)}"
        // The pipe needs a shell, so the pipeline runs under bash and every interpolated piece
        // goes through sh.
        val out = GitCli.exec(workDir, listOf("bash", "-lc", pipeline), timeoutMs = 5 * 60_000)
        return if (out.exitCode == 0) Result(true, "tar", "OK")
        else Result(false, "tar", (out.stderr + out.stdout).trim().ifBlank { "tar exit ${out.exitCode}" })
    }

    private val log = Logger.getInstance(SshDeploy::class.java)
}
