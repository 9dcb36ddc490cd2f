package com.torlavan.okogit.stacks.kinds

import com.intellij.openapi.project.Project
import com.torlavan.okogit.stacks.Component
import com.torlavan.okogit.stacks.RemoteStack
import com.torlavan.okogit.stacks.RemoteVersion
import com.torlavan.okogit.stacks.StackAccess
import com.torlavan.okogit.stacks.StackKind
import com.torlavan.okogit.stacks.StackSnapshot
import com.torlavan.okogit.stacks.UpdateOutcome
import com.torlavan.okogit.stacks.UpdateReadiness
import com.torlavan.okogit.stacks.UpdateResult
import com.torlavan.okogit.stacks.UpdateTarget
import com.torlavan.okogit.stacks.deployWithOptionalClean
import com.torlavan.okogit.util.SshDeploy
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * "Scripts (rsync)": despliega el directorio local de scripts a un host por SSH.
 * No versiona con números de versión: cada fichero del nivel superior se versiona
 * por su CONTENIDO (hash MD5 corto), así que no hay que tocar nada. El hash se
 * calcula localmente y en remoto por SSH (el remoto debe tener coreutils/md5sum).
 *
 * Comprobación: hash local vs hash remoto por componente (por fichero del nivel
 * superior). Actualización: subida vía rsync con exclusiones.
 */
object ScriptsRsyncKind : StackKind {
    override val id = "scripts-rsync"
    override val displayName = "Scripts (rsync)"
    override val usesPhp = false
    override val accesses = listOf(StackAccess(StackKind.ACCESS_SSH, "SSH (rsync + hash de contenido)"))
    override val updateMethodLabel = "SSH — sube los ficheros por rsync (tar de reserva) con chown/chmod"
    override val howItWorks =
        "Compara cada fichero por su contenido: calcula el hash (MD5) local y el del remoto " +
            "(por SSH, md5sum) y los contrasta — idéntico / difiere / solo-remoto / solo-local. " +
            "No usa números de versión, así que no hay que tocar los ficheros. " +
            "Actualización por SSH: sube los ficheros por rsync (tar de reserva) al directorio remoto, " +
            "aplicando usuario:grupo (chown) y permisos (chmod); no ejecuta nada más en el remoto. " +
            "Requisitos: un usuario SSH con escritura en la ruta remota y con md5sum (coreutils) en el servidor " +
            "para poder comparar."
    override val requiredPermissions = "SSH con escritura en la ruta remota y md5sum (coreutils) en el servidor."

    private const val HASH_LEN = 10

    /** Exclusiones por defecto al subir los scripts. */
    override val defaultExcludes = listOf(
        "vendor/", "ficheros/", ".claude/", ".claude/*", ".git", ".gitignore",
        "CLAUDE.md", "composer.json", "composer.lock", "composer.phar",
    )

    /** Componentes = ficheros del nivel superior del directorio local de scripts NO excluidos. */
    override fun localComponents(project: Project): List<Component> {
        val src = localSrcDir(project) ?: return emptyList()
        // Both sides filter with defaultExcludes, so local and remote components are comparable by
        // name.
        return deployableTopLevel(File(src), defaultExcludes)
            .map { Component(it.name, it.name, shortHash(it), null, it.absolutePath) }
            .sortedBy { it.name.lowercase() }
    }

    override fun canReadVersion(stack: RemoteStack) = stack.sshHost.isNotBlank()

    /** Hash MD5 por fichero del remoto, por SSH (md5sum). */
    override fun readVersion(project: Project, stack: RemoteStack, secret: String?): StackSnapshot {
        val ssh = stack.sshHost.trim()
        if (ssh.isEmpty()) throw RuntimeException("El stack no tiene canal SSH.")
        val base = stack.path.trim().trimEnd('/')
        if (base.isEmpty()) throw RuntimeException("El stack no tiene ruta remota.")
        // "cd &&" keeps md5sum from running in the login directory when the path is missing. The
        // "*" glob skips dotfiles, like the local filter in deployableTopLevel.
        val out = SshDeploy.runRemote(project.basePath ?: ".", ssh, "cd ${shq(base)} 2>/dev/null && md5sum * 2>/dev/null")
        val components = HashMap<String, RemoteVersion>()
        // Matches md5sum lines "<32 hex>  name" and, in binary mode, "<32 hex> *name"; any other
        // line, including error text, is skipped.
        val md5sumLine = Regex("""^([0-9a-fA-F]{32})\s+\*?(.+)$""")
        out.message.lineSequence().forEach { l ->
            val m = md5sumLine.find(l.trim()) ?: return@forEach
            val name = m.groupValues[2].trim()
            if (!isExcluded(name, defaultExcludes)) {
                // Lowercased and cut to HASH_LEN so it matches the local shortHash format exactly,
                // e.g. "D41D8CD98F00B204..." becomes "d41d8cd98f".
                components[name] = RemoteVersion(m.groupValues[1].lowercase().take(HASH_LEN), null)
            }
        }
        // Fails only when nothing parsed and the command failed. md5sum exits non-zero when "*"
        // also matches a directory, but the hashes it did print are still kept.
        if (components.isEmpty() && !out.ok) throw RuntimeException(out.message.ifBlank { "no se pudo leer el remoto" })
        return StackSnapshot(null, components)
    }

    override fun canUpdate(stack: RemoteStack) = stack.sshHost.isNotBlank()

    override fun verifyUpdateTarget(project: Project, stack: RemoteStack): UpdateReadiness {
        if (!canUpdate(stack)) return UpdateReadiness(false, "sin canal de actualización (SSH)")
        val base = stack.path.trim().trimEnd('/')
        if (base.isEmpty()) return UpdateReadiness(false, "falta la ruta remota")
        val ssh = stack.sshHost.trim()
        // Only the exit status of test -d decides readiness.
        val out = SshDeploy.runRemote(project.basePath ?: ".", ssh, "test -d ${shq(base)}")
        return if (out.ok) UpdateReadiness(true, "SSH OK · ruta remota accesible")
        else UpdateReadiness(false, "la ruta remota no existe o no es accesible: $base")
    }

    override fun update(
        project: Project,
        stack: RemoteStack,
        secret: String?,
        targets: List<UpdateTarget>,
        clean: Boolean,
        progress: (String) -> Unit,
    ): UpdateResult {
        val ssh = stack.sshHost.trim()
        val srcDir = localSrcDir(project)
        if (ssh.isEmpty()) return UpdateResult(targets.map { UpdateOutcome(it.componentKey, false, "sin canal SSH configurado") })
        if (srcDir == null) return UpdateResult(targets.map { UpdateOutcome(it.componentKey, false, "no se encuentra el directorio local de scripts") })
        val base = stack.path.trim().trimEnd('/')
        val workDir = project.basePath ?: "."
        progress("↑ ${stack.name}: subiendo scripts por rsync${if (clean) " (modo limpio)" else ""} → $ssh:$base/ …")
        // El despliegue real es al nivel de scripts; targets solo marcan el resultado.
        val res = deployWithOptionalClean(
            project, workDir, File(srcDir), ssh, base,
            stack.deployExcludes(this), stack.sshChmod.trim(), stack.sshUserGroup.trim(), clean, "scripts"
        )
        progress("${if (res.ok) "✓" else "⚠"} ${stack.name}: ${res.method}: ${res.message} ($ssh:$base)")
        // With no targets, a single "scripts" outcome is returned so the result is never empty.
        return UpdateResult(targets.map { UpdateOutcome(it.componentKey, res.ok, "subida ${res.method}: ${res.message}") }
            .ifEmpty { listOf(UpdateOutcome("scripts", res.ok, "subida ${res.method}: ${res.message}")) })
    }

    // ---- raíz de scripts local y extracción de su nivel superior ----

    /** Si el proyecto tiene src/, es ese; si no, la raíz del proyecto. */
    private fun localSrcDir(project: Project): String? {
        val base = project.basePath ?: return null
        val src = File(base, "src")
        // Falls back to the project root when there is no src/ directory.
        return if (src.isDirectory) src.absolutePath else base
    }

    /** Archivos del nivel superior no excluidos (lo que se despliega). */
    private fun deployableTopLevel(root: File, excludes: List<String>): List<File> =
        (root.listFiles()?.asList().orEmpty()).filter { f -> f.isFile && !f.name.startsWith(".") && !isExcluded(f.name, excludes) }

    private fun isExcluded(name: String, patterns: List<String>): Boolean = patterns.any { p ->
        when {
            p.endsWith("/") -> false                                  // directorio: no aplica a ficheros
            // "*.ext" is a suffix match: "*.log" matches "a.log" through ".log".
            p.startsWith("*.") -> name.endsWith(p.substring(1))
            p.contains('/') -> false                                  // ruta con subcarpeta: no aplica al nivel superior
            else -> name == p
        }
    }

    private fun shortHash(f: File): String {
        val md = MessageDigest.getInstance("MD5")
        FileInputStream(f).use { ins ->
            val b = ByteArray(65536); var n: Int
            // read returns -1 at end of file, which ends the loop.
            while (ins.read(b).also { n = it } >= 0) md.update(b, 0, n)
        }
        // A 16-byte MD5 gives 32 hex characters, of which the first HASH_LEN (10) are kept.
        return md.digest().joinToString("") { "%02x".format(it) }.take(HASH_LEN)
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so "a'b" becomes 'a'\''b' and the shell sees it as one literal word.
     */
    private fun shq(s: String) = "'" + s.replace("'", "'\\''") + "'"
}
