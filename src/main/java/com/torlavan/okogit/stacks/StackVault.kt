package com.torlavan.okogit.stacks

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.torlavan.okogit.settings.OkoGitProjectSettings
import com.torlavan.okogit.settings.OkoGitSettings
import com.torlavan.okogit.util.GitCli
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Vault de stacks: un solo archivo [VAULT_RELATIVE_PATH] cifrado con `age`
 * (ASCII-armored) que guarda el mapa `id-estable-del-stack -> tokenRaw` en
 * claro dentro del texto cifrado.
 */
object StackVault {

    private val log = Logger.getInstance(StackVault::class.java)

    /** Ruta del archivo de bóveda dentro del proyecto, relativa a su base. */
    const val VAULT_RELATIVE_PATH = ".idea/okogit-vault.age"

    // Cache de disponibilidad: evita un `age --version` por petición.
    // Los resultados de descifrado no se cachean.
    @Volatile private var ageAvailable: Boolean? = null

    private fun home(): String = System.getProperty("user.home").orEmpty()

    fun available(force: Boolean = false): Boolean {
        if (force) ageAvailable = null
        // The first probe result, including false, is kept until a call passes force = true.
        ageAvailable?.let { return it }
        val ok = try {
            val p = GitCli.exec(home(), listOf("age", "--version"), timeoutMs = 5_000)
            // A non-zero exit still counts as available when age printed something on stdout.
            p.exitCode == 0 || p.stdout.isNotBlank()
        } catch (e: Exception) {
            log.debug("age no disponible: ${e.message}")
            false
        }
        ageAvailable = ok
        return ok
    }

    /** Versión de age (1ª línea) o null si no disponible. */
    fun version(): String? = try {
        val p = GitCli.exec(home(), listOf("age", "--version"), timeoutMs = 5_000)
        p.stdout.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) { null }

    /** Archivo del vault dentro del proyecto, o null si no hay base path. */
    fun vaultFile(project: Project): File? =
        project.basePath?.let { File(it, VAULT_RELATIVE_PATH) }

    /**
     * Ruta de la identidad (clave privada) para descifrar. Prioridad: env
     * TOOLING_SECRETS_KEY → ~/.config/tooling/secrets_key (puntero) →
     * vaultIdentityPath de settings → ~/.ssh/id_rsa. Se usa la primera que
     * exista como archivo.
     */
    fun identityPath(): String? {
        val candidates = buildList {
            System.getenv("TOOLING_SECRETS_KEY")?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
            val ptr = File(home(), ".config/tooling/secrets_key")
            // The pointer file holds a path to the key, not the key itself.
            if (ptr.isFile) runCatching { ptr.readText().trim() }.getOrNull()
                ?.takeIf { it.isNotEmpty() }?.let { add(it) }
            OkoGitSettings.getInstance().vaultIdentityPath.trim()
                .takeIf { it.isNotEmpty() }?.let { add(it) }
            add(File(home(), ".ssh/id_rsa").path)
        }
        // Candidates that are not existing files are skipped, so ~/.ssh/id_rsa is used only when
        // every earlier source is absent.
        return candidates.firstOrNull { File(it).isFile }
    }

    /** Recipient por defecto derivado de la clave pública de la identidad. */
    fun defaultRecipient(): String? {
        val id = identityPath() ?: return null
        // The public key must sit beside the identity with a ".pub" suffix, and its trimmed text
        // is used verbatim as the recipient.
        val pub = File("$id.pub")
        if (!pub.isFile) return null
        return runCatching { pub.readText().trim() }.getOrNull()
            ?.takeIf { it.isNotEmpty() }
    }

    /** Recipients efectivos: los del proyecto o, si están vacíos, el derivado. */
    fun effectiveRecipients(project: Project): List<String> {
        val explicit = OkoGitProjectSettings.getInstance(project).vaultRecipients
            .map { it.trim() }.filter { it.isNotEmpty() }
        // Explicit project recipients replace the derived one entirely rather than adding to it.
        if (explicit.isNotEmpty()) return explicit
        return listOfNotNull(defaultRecipient())
    }

    /** Resultado de un descifrado, con el motivo exacto si falla. */
    sealed interface VaultRead {
        data class Ok(val secrets: Map<String, String>) : VaultRead
        object Empty : VaultRead            // no hay archivo todavía
        object Unavailable : VaultRead      // age ausente
        object NoBasePath : VaultRead
        object NoIdentity : VaultRead
        data class DecryptError(val message: String) : VaultRead
    }

    /** Descifra todo el mapa en un único `age` subprocess, devolviendo el motivo si falla. */
    private fun readAllDetailed(project: Project): VaultRead {
        // Availability is checked before the file, so a missing age reports Unavailable even when
        // no vault exists.
        if (!available()) return VaultRead.Unavailable
        val file = vaultFile(project) ?: return VaultRead.NoBasePath
        // A missing file is Empty, not an error; readAll turns it into an empty map.
        if (!file.isFile) return VaultRead.Empty
        val identity = identityPath() ?: return VaultRead.NoIdentity
        return try {
            val out = GitCli.exec(
                project.basePath ?: home(),
                listOf("age", "-d", "-i", identity, file.path),
                timeoutMs = 15_000
            )
            // Con exit != 0 el error se toma de stderr.
            if (out.exitCode != 0) {
                // Only the first 200 characters of stderr are kept. If they are blank, the exit
                // code is reported instead.
                val msg = out.stderr.take(200).trim().ifBlank { "age -d salió con código ${out.exitCode}" }
                log.warn("age -d falló (${out.exitCode}): $msg")
                VaultRead.DecryptError(msg)
            } else {
                VaultRead.Ok(deserialize(out.stdout))
            }
        } catch (e: Exception) {
            log.warn("Error descifrando vault: ${e.message}")
            VaultRead.DecryptError(e.message ?: e.toString())
        }
    }

    /**
     * Todo el vault en claro (`id -> token`), o null si no se pudo descifrar
     * (age ausente, sin ruta base, sin identidad o error). Vacío si no hay archivo.
     * Una sola llamada trae todos los tokens: evita 1 subproceso por stack.
     */
    fun readAll(project: Project): Map<String, String>? = when (val r = readAllDetailed(project)) {
        is VaultRead.Ok -> r.secrets
        is VaultRead.Empty -> emptyMap()
        else -> null
    }

    /** Token de [stack] del vault, o [null] si falta/no disponible o error de descifrado. */
    fun get(project: Project, stack: RemoteStack): String? {
        val map = readAll(project) ?: return null
        // The id is tried before the name, so an entry already migrated to the id wins over one
        // still stored under the name.
        if (stack.id.isNotBlank()) map[stack.id]?.let { return it }
        if (stack.name.isNotBlank()) return map[stack.name]
        return null
    }

    /** Diagnóstico: qué ve la app frente al vault. */
    data class Diagnosis(
        val ageAvailable: Boolean,
        val version: String?,
        val identityPath: String?,
        val recipients: List<String>,
        val fileExists: Boolean,
        val fileSize: Long,
        val decrypted: Boolean,
        /** Nombres/ids presentes en el vault (claves del mapa). */
        val vaultSecretNames: List<String>,
        val errorMessage: String?
    )

    /** Estado de reconciliación de un stack o de una entrada del vault. */
    enum class ReconcileKind {
        IN_VAULT_OK,     // stack con vault y su clave está en el vault
        BROKEN,          // stack con vault pero su clave no está en el vault
        KEYCHAIN_ONLY,   // stack sin vault: el token sale del llavero
        ORPHAN           // entrada del vault sin stack vinculado
    }

    data class Reconciled(val name: String, val kind: ReconcileKind, val useVault: Boolean)

    /**
     * Cruza los stacks con las claves del vault por coincidencia directa de
     * id o name, como hace [get]. Las claves sin stack quedan como huérfanas,
     * ordenadas.
     */
    fun reconcile(stacks: List<RemoteStack>, vaultKeys: Set<String>): List<Reconciled> {
        val out = mutableListOf<Reconciled>()
        val consumed = HashSet<String>()
        for (s in stacks) {
            val matchId = s.id.isNotBlank() && s.id in vaultKeys
            val matchName = s.name.isNotBlank() && s.name in vaultKeys
            // Both matched keys are consumed, so a stack found under its id and its name leaves
            // neither key as an orphan.
            if (matchId) consumed += s.id
            if (matchName) consumed += s.name
            val kind = when {
                s.useVault && (matchId || matchName) -> ReconcileKind.IN_VAULT_OK
                s.useVault -> ReconcileKind.BROKEN
                else -> ReconcileKind.KEYCHAIN_ONLY
            }
            out += Reconciled(s.name, kind, s.useVault)
        }
        for (orphan in (vaultKeys - consumed).sorted()) {
            // Orphans carry the vault key as their name and always report useVault = true.
            out += Reconciled(orphan, ReconcileKind.ORPHAN, useVault = true)
        }
        return out
    }

    /** Reescribe todo el vault con [secrets], cifrado para [recipients]. */
    fun writeAll(project: Project, secrets: Map<String, String>, recipients: List<String>) {
        if (!available()) error("age no está disponible en el sistema.")
        val recips = recipients.map { it.trim() }.filter { it.isNotEmpty() }
        // With no usable recipients this throws IllegalStateException before anything touches the
        // file.
        check(recips.isNotEmpty()) { "No hay destinatarios (recipients) configurados para el vault." }
        val file = vaultFile(project) ?: error("El proyecto no tiene ruta base.")
        file.parentFile?.mkdirs()
        val plaintext = serialize(secrets)
        val args = buildList {
            // -a writes ASCII armor, and -o makes age write the vault file itself, so stdout is
            // never read.
            add("age"); add("-a")
            // Every recipient gets its own -r, so any one matching identity can decrypt the whole
            // vault.
            recips.forEach { add("-r"); add(it) }
            add("-o"); add(file.path)
        }
        val cmd = GeneralCommandLine(args)
            .withWorkDirectory(project.basePath ?: home())
            .withCharset(StandardCharsets.UTF_8)
        val process = cmd.createProcess()
        // Closing stdin sends EOF to age, which only finishes and writes the output file after it
        // sees the end of the plaintext.
        process.outputStream.use { os ->
            os.write(plaintext.toByteArray(Charsets.UTF_8))
        }
        // stderr is drained before waitFor so age cannot stall on a full error pipe.
        val stderr = process.errorStream.readBytes().toString(Charsets.UTF_8)
        val done = process.waitFor(30, TimeUnit.SECONDS)
        if (!done) {
            process.destroyForcibly()
            error("age tardó demasiado al cifrar.")
        }
        if (process.exitValue() != 0) error("age falló al cifrar: ${stderr.take(300)}")
    }

    /**
     * Guarda [secret] para [stack] usando su id estable. Si el vault aún usa
     * la clave vieja (name), migra la entrada al id y la elimina. Reescribe el
     * vault completo.
     */
    fun put(project: Project, stack: RemoteStack, secret: String, recipients: List<String>) {
        // A missing vault file starts from an empty map, and the whole map is then rewritten with
        // the new entry added. A vault that exists but cannot be decrypted is not overwritten.
        val current = vaultFile(project)?.takeIf { it.isFile }
            ?.let { readAll(project) ?: error("No se pudo descifrar el vault; no se reescribe.") } ?: emptyMap()
        val id = stack.ensureId()
        // This drops the entry stored under the old name. For example, with name "prod" and id
        // "a1b2", the key "prod" is removed and "a1b2" is written. An existing "a1b2" value is
        // replaced.
        val cleaned = if (stack.name.isNotBlank() && stack.name != id) current - stack.name else current
        writeAll(project, cleaned + (id to secret), recipients)
    }

    // ===== serialización (base64(id)=base64(token) por línea) ===================
    // base64 para sobrevivir robustamente a cualquier carácter del token.

    private val b64 = Base64.getEncoder()
    private val b64d = Base64.getDecoder()

    private fun serialize(map: Map<String, String>): String = buildString {
        for ((id, token) in map) {
            append(b64.encodeToString(id.toByteArray(Charsets.UTF_8))).append('=')
            append(b64.encodeToString(token.toByteArray(Charsets.UTF_8))).append('\n')
        }
    }

    /**
     * Lines that do not parse are dropped without error, and if a key repeats, the later line
     * wins.
     */
    private fun deserialize(text: String): Map<String, String> =
        text.lineSequence()
            .mapNotNull { line -> parseLine(line) }
            .toMap()

    private fun parseLine(line: String): Pair<String, String>? {
        // The separator is the last '=' of the first run: base64 padding of the id comes before it.
        val i = Regex("=+").find(line)?.range?.last ?: -1
        if (i <= 0) return null
        return try {
            val id = String(b64d.decode(line.substring(0, i)), Charsets.UTF_8)
            val tok = String(b64d.decode(line.substring(i + 1)), Charsets.UTF_8)
            id to tok
        } catch (_: Exception) { null }
    }

    /**
     * Recorre el mismo camino que el lector (readAll) pero conservando el
     * motivo exacto del fallo y sin la cache de disponibilidad de age.
     */
    fun diagnose(project: Project): Diagnosis {
        // The forced probe also refreshes the cached availability that readAll uses afterwards.
        val ageOk = available(force = true)
        val v = if (ageOk) version() else null
        val identity = identityPath()
        val recipients = effectiveRecipients(project)
        val file = vaultFile(project)
        val exists = file?.isFile == true
        // Size is 0 when the file does not exist.
        val size = file?.takeIf { exists }?.length() ?: 0L
        val read = readAllDetailed(project)
        val names = (read as? VaultRead.Ok)?.secrets?.keys?.sorted() ?: emptyList()
        // A missing file counts as decrypted because there is nothing to fail on.
        val decrypted = read is VaultRead.Ok || read is VaultRead.Empty
        val err = when (read) {
            is VaultRead.DecryptError -> read.message
            VaultRead.Unavailable -> "age no está disponible."
            VaultRead.NoIdentity -> "no se encontró la clave privada (identidad)."
            VaultRead.NoBasePath -> "el proyecto no tiene ruta base."
            else -> null
        }
        return Diagnosis(ageOk, v, identity, recipients, exists, size, decrypted, names, err)
    }
}
