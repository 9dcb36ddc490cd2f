/*
 * Reads FacturaScripts core and plugin versions and deploys plugins to remote installations. Local
 * versions come from the project tree's facturascripts.ini files and Kernel.php. Remote versions
 * come from exactly one channel, picked in the order REST API, podman exec, SSH; the pod and SSH
 * readers run one shared shell script and parse its output the same way. update walks the targets
 * one by one, collecting an outcome per target and noting whether anything reached the server.
 * Only then does it run one PHP activation for the whole batch, followed by an optional chown over
 * SSH.
 */
package com.torlavan.okogit.stacks.kinds

import com.google.gson.JsonParser
import com.intellij.openapi.project.Project
import com.intellij.util.io.HttpRequests
import com.torlavan.okogit.stacks.deployWithOptionalClean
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
import com.torlavan.okogit.util.GitCli
import com.torlavan.okogit.util.PodExec
import com.torlavan.okogit.util.SshDeploy
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Tipo de stack FacturaScripts. Implementa cómo se **lee** la versión de un
 * stack (API REST, pod o SSH a los `facturascripts.ini`) y cómo se **actualiza**
 * (subida SSH o pod + un deploy vía PHP).
 */
object FacturaScriptsKind : StackKind {
    override val id = "facturascripts"
    override val displayName = "FacturaScripts"
    override val platformLabel = "core"
    override val usesPhp = true

    /**
     * Access ids listed in accesses. readVersion and update do not look at these ids; they choose
     * a channel by which of the stack's fields are non-blank.
     */
    const val ACCESS_API = "api"
    const val ACCESS_SSH = "ssh"
    const val ACCESS_POD = "pod"

    override val accesses = listOf(
        StackAccess(ACCESS_API, "API REST (/api/3/plugins)"),
        StackAccess(ACCESS_SSH, "SSH (leer facturascripts.ini)"),
        StackAccess(ACCESS_POD, "Pod local (podman exec, sin copiar ficheros)"),
    )

    override val howItWorks = "Lectura de versión: por la API REST (/api/3/plugins, preferente por rapidez); si no hay API configurada, por el pod local (si hay contenedor) o por SSH, leyendo cada facturascripts.ini. " +
        "Actualización por SSH (la API de FS no actualiza): sube los ficheros del plugin desde el árbol de trabajo local —rsync, con tar de reserva— a <ruta>/Plugins/<plugin>, respetando las exclusiones y aplicando propietario (usuario:grupo, chown) y permisos (chmod). " +
        "Actualización por pod local (sin copiar ficheros): pensado para un entorno de desarrollo con el árbol de trabajo montado dentro del contenedor (bind-mount) — el código ya está ahí, así que se salta la subida. " +
        "En ambos casos, después activa una sola vez ejecutando Plugins::deploy() + DbUpdater (regenera Dinamic y fuerza la creación/actualización de cada tabla, sin instanciar modelos) por php, en el servidor o dentro del contenedor. No toca el core. " +
        "Requisitos SSH: usuario con escritura en Plugins/, Dinamic/ y MyFiles/, y php CLI en el servidor. Requisitos pod: contenedor accesible por `podman exec` con php CLI (rootless, sin sudo). " +
        "La API es opcional y solo de lectura (token con permiso de lectura de plugins)."
    override val updateMethodLabel = "SSH (sube ficheros + activa) o Pod local (solo activa, sin copiar) con Plugins::deploy() vía php"
    override val requiredPermissions = "SSH: escritura en Plugins/, Dinamic/ y MyFiles/, y php CLI en el servidor. " +
        "Pod: contenedor accesible por `podman exec` con php CLI. API (opcional, solo lectura): token con permiso de lectura de plugins."

    /**
     * Exclusiones por defecto al desplegar: tests, documentación de desarrollo,
     * ficheros de git y `vendor/` (que se sincroniza aparte en modo espejo).
     */
    override val defaultExcludes = listOf("Test/", "Test/*", "CLAUDE.md", ".claude/", ".claude/*", ".git", ".gitignore", "vendor/")

    // ─── Versiones locales de esta instalación ──────────────────────────────

    override fun localComponents(project: Project): List<Component> {
        // Gives an empty list when the project has no basePath or neither plugins folder exists;
        // listFiles() can return null, and orEmpty() turns that into no entries.
        val pluginsDir = pluginsDir(project) ?: return emptyList()
        return File(pluginsDir).listFiles().orEmpty()
            .filter { it.isDirectory }
            .mapNotNull { dir ->
                val ini = File(dir, "facturascripts.ini")
                // A folder without a facturascripts.ini is skipped. A blank ini name falls back to
                // the folder name. versionNum is null for any version that is not a single
                // decimal: "1.5" gives 1.5, but "2.1.3" gives null.
                if (!ini.isFile) return@mapNotNull null
                val parsed = parseIni(ini)
                Component(
                    key = dir.name,
                    name = parsed.first.ifBlank { dir.name },
                    versionRaw = parsed.second,
                    versionNum = parsed.second.toDoubleOrNull(),
                    localPath = dir.absolutePath
                )
            }
            .sortedBy { it.name.lowercase() }
    }

    override fun localPlatformVersion(project: Project): String? {
        val base = project.basePath ?: return null
        // src/Core/Kernel.php is tried before Core/Kernel.php. The result is null if neither
        // exists or if no version literal is found in the file.
        val kernel = firstExisting("$base/src/Core/Kernel.php", "$base/Core/Kernel.php") ?: return null
        return kernelVersion(File(kernel).readText())
    }

    // ─── Helpers de parseo / rutas (lado local) ─────────────────────────────

    private fun pluginsDir(project: Project): String? {
        val base = project.basePath ?: return null
        // Uses the same src-first order as the Kernel lookup, so a project with both layouts
        // always uses src/Plugins.
        return firstExisting("$base/src/Plugins", "$base/Plugins")
    }

    /**
     * Returns the first path that exists as either a file or a directory, or null if none of them
     * exist.
     */
    private fun firstExisting(vararg paths: String): String? = paths.firstOrNull { File(it).exists() }

    private fun parseIni(file: File): Pair<String, String> {
        var name = ""
        var version = ""
        file.forEachLine { raw ->
            val line = raw.substringBefore(';').trim()
            val idx = line.indexOf('=')
            // idx <= 0 skips lines with no '=' and lines that begin with '='. Section headers such
            // as [plugin] are skipped this way.
            if (idx <= 0) return@forEachLine
            val key = line.substring(0, idx).trim().lowercase()
            val value = line.substring(idx + 1).trim().trim('\'', '"').trim()
            // Only name and version are kept, and a later duplicate key overwrites an earlier one.
            // A key that never appears stays as an empty string.
            when (key) {
                "name" -> name = value
                "version" -> version = value
            }
        }
        return name to version
    }

    private fun kernelVersion(php: String): String? {
        // The search starts at the first occurrence of "function version", and the regex takes the
        // first return followed by digits and dots. For example, "return 2024.5;" yields "2024.5",
        // because the ';' ends the match.
        val idx = php.indexOf("function version")
        if (idx < 0) return null
        val tail = php.substring(idx)
        val match = Regex("""return\s+([0-9.]+)""").find(tail)
        return match?.groupValues?.get(1)
    }

    // ─── Lectura remota de versión ──────────────────────────────────────────

    /** Limpia un número de versión a formato decimal plano (sin notación científica). */
    private fun cleanVersion(raw: String, num: Double?): String {
        // A null, NaN or infinite number leaves the raw text as it is. Otherwise the binary double
        // is rounded to six decimals and trailing zeros are dropped: 2.1 is stored as
        // 2.10000000000000008…, which becomes 2.100000 and then "2.1". toPlainString also avoids
        // exponent forms such as 1.0E7.
        if (num == null || !num.isFinite()) return raw
        return BigDecimal(num)
            .setScale(6, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()
    }

    override fun readVersion(project: Project, stack: RemoteStack, secret: String?): StackSnapshot =
        when {
            // Only the first configured channel is tried. If the API call throws, there is no
            // fallback to the pod or to SSH.
            stack.apiUrl.isNotBlank() -> viaApi(stack, secret)
            stack.podContainer.isNotBlank() -> viaPod(project, stack)
            stack.sshHost.isNotBlank() -> viaSsh(project, stack)
            else -> throw RuntimeException("El stack no tiene canal de lectura (API, pod o SSH).")
        }

    /**
     * Uses the same three conditions as readVersion, so true means readVersion will not throw for
     * lack of a channel.
     */
    override fun canReadVersion(stack: RemoteStack) =
        stack.apiUrl.isNotBlank() || stack.podContainer.isNotBlank() || stack.sshHost.isNotBlank()

    // ─── Actualización remota ───────────────────────────────────────────────

    override fun canUpdate(stack: RemoteStack) = stack.sshHost.isNotBlank() || stack.podContainer.isNotBlank()

    override fun verifyUpdateTarget(project: Project, stack: RemoteStack): UpdateReadiness {
        // The pod is checked before SSH, the same precedence update uses, so a stack with both
        // only ever has its container checked.
        if (!canUpdate(stack)) return UpdateReadiness(false, "sin canal de actualización (SSH o pod)")
        val workDir = project.basePath ?: "."
        val pod = stack.podContainer.trim()
        if (pod.isNotEmpty()) {
            // Canal pod: contenedor alcanzable + php + ruta FS válida dentro.
            val php = PodExec.exec(workDir, pod, "${stack.php()} -v")
            if (!php.ok) return UpdateReadiness(false, "contenedor «$pod»: php no disponible: ${php.message}")
            // The root is trimmed of trailing slashes, so "/srv/fs/" becomes "/srv/fs". It is then
            // single-quoted with shq before being placed in the test command.
            val root = stack.podPath.trim().trimEnd('/')
            if (root.isEmpty()) return UpdateReadiness(false, "falta la ruta dentro del contenedor (raíz FS)")
            val check = PodExec.exec(workDir, pod, "test -d ${"$root/Plugins".shq()} && test -f ${"$root/Core/Kernel.php".shq()}")
            if (!check.ok) return UpdateReadiness(false, "la ruta no parece una instalación FS dentro de «$pod» (falta Plugins/ o Core/Kernel.php): $root")
            return UpdateReadiness(true, "pod «$pod» + php OK · ruta FS válida")
        }
        val host = stack.sshHost.trim()
        // 1) php CLI usable en el servidor.
        val php = SshDeploy.runRemote(workDir, host, "${stack.php()} -v")
        if (!php.ok) return UpdateReadiness(false, "php no disponible: ${php.message}")
        // 2) la ruta apunta a una instalación FS (Plugins/ + Core/Kernel.php).
        val root = stack.path.trim().trimEnd('/')
        if (root.isEmpty()) return UpdateReadiness(false, "falta la ruta remota (raíz FS)")
        val check = SshDeploy.runRemote(workDir, host, "test -d ${"$root/Plugins".shq()} && test -f ${"$root/Core/Kernel.php".shq()}")
        if (!check.ok) return UpdateReadiness(false, "la ruta no parece una instalación FS (falta Plugins/ o Core/Kernel.php): $root")
        return UpdateReadiness(true, "SSH + php OK · ruta FS válida")
    }

    /**
     * A deletion preview exists only for SSH. A pod-only stack returns false here, even though it
     * can be updated.
     */
    override fun canCheckDivergence(stack: RemoteStack) = stack.sshHost.isNotBlank()

    override fun checkDivergence(
        project: Project,
        stack: RemoteStack,
        componentKey: String,
    ): List<String>? {
        val host = stack.sshHost.trim()
        // Null means no preview could be made: there is no host, no local Plugins folder, or no
        // local folder for this plugin.
        if (host.isEmpty()) return null
        val pluginsDir = pluginsDir(project) ?: return null
        val pluginDir = File(pluginsDir, componentKey)
        if (!pluginDir.isDirectory) return null
        val workDir = project.basePath ?: "."
        val remoteDir = "${stack.path.trimEnd('/')}/Plugins/$componentKey"
        // The remote folder is built the same way as in update, and the same stack exclusions are
        // passed, so the preview matches what a clean upload would remove.
        return SshDeploy.previewDeletions(workDir, pluginDir, host, remoteDir, stack.deployExcludes(this))
    }

    override fun update(
        project: Project,
        stack: RemoteStack,
        secret: String?,
        targets: List<UpdateTarget>,
        clean: Boolean,
        progress: (String) -> Unit,
    ): UpdateResult {
        val workDir = project.basePath ?: "."
        val host = stack.sshHost.trim()
        val pod = stack.podContainer.trim()
        val userGroup = stack.sshUserGroup.trim()
        val pluginsDir = pluginsDir(project)
        val outcomes = mutableListOf<UpdateOutcome>()
        // anyUploaded gates the single activation after the loop. It becomes true for every pod
        // target, and for an SSH target whose main upload succeeded, even if its vendor sync then
        // fails.
        var anyUploaded = false

        for (t in targets) {
            // Branch order decides the outcome. With a pod configured, every target, including
            // PLATFORM, is marked ok with no further check. Without a pod, an empty host, the
            // PLATFORM key and a missing local folder each give a failed outcome.
            val o = when {
                // Canal pod: el código ya está en el contenedor por bind-mount —
                // no se copia nada; sólo se activa todo el lote más abajo.
                pod.isNotEmpty() -> UpdateOutcome(t.componentKey, true, "sin copia: código ya en el contenedor por bind-mount ($pod)").also { anyUploaded = true }
                host.isEmpty() -> UpdateOutcome(t.componentKey, false, "sin canal SSH configurado")
                t.componentKey == UpdateTarget.PLATFORM -> UpdateOutcome(t.componentKey, false, "actualización del core no soportada")
                pluginsDir != null && File(pluginsDir, t.componentKey).isDirectory -> {
                    val localDir = File(pluginsDir, t.componentKey)
                    // With path "/srv/fs/" and key "Foo", this gives "/srv/fs/Plugins/Foo".
                    val remoteDir = "${stack.path.trimEnd('/')}/Plugins/${t.componentKey}"
                    progress("↑ ${stack.name}: subiendo «${t.componentKey}»${if (clean) " (modo limpio)" else ""} → $host:$remoteDir…")
                    // clean, the stack's exclusions (which by default include vendor/), the chmod
                    // and the user:group are all passed on. The returned ok, method and message
                    // feed this target's outcome.
                    val res = deployWithOptionalClean(
                        project, workDir, localDir, host, remoteDir, stack.deployExcludes(this@FacturaScriptsKind),
                        stack.sshChmod.trim(), userGroup, clean, t.componentKey,
                    )
                    var ok = res.ok
                    if (ok) anyUploaded = true
                    // vendor/ aparte y en modo espejo: el remoto queda igual que el local.
                    val vendorLocal = File(localDir, "vendor")
                    // vendor/ is skipped by the main upload (defaultExcludes) and only synced here
                    // after that upload succeeded. delete = true removes remote files missing
                    // locally.
                    if (ok && vendorLocal.isDirectory) {
                        val vres = SshDeploy.deployDir(
                            workDir, vendorLocal, host, "$remoteDir/vendor",
                            emptyList(), stack.sshChmod.trim(), userGroup, delete = true,
                        )
                        // A failed vendor sync turns this target's outcome into a failure, but it
                        // does not undo anyUploaded. Activation still runs for the batch.
                        ok = ok && vres.ok
                        progress(vendorMessage(stack, t, vres))
                    }
                    // The message describes only the main upload; the vendor result is reported
                    // separately through progress.
                    UpdateOutcome(t.componentKey, ok, "subida ${res.method}: ${res.message} ($host:$remoteDir)")
                }
                else -> UpdateOutcome(t.componentKey, false, "no existe el plugin local «${t.componentKey}»")
            }
            progress((if (o.ok) "✓" else "⚠") + " ${stack.name}/${o.componentKey}: ${o.message}")
            outcomes += o
        }

        // Activación: una sola vez por lote (varios plugins = un deploy), en el
        // servidor por SSH o dentro del contenedor por pod.
        if (anyUploaded && (pod.isNotEmpty() || host.isNotEmpty())) {
            // The PHP is run from podPath inside the container or from path on the SSH host. The
            // script relies on the cd to that root, because it takes FS_FOLDER from getcwd().
            // ${'$'} in the Kotlin literal produces a literal $, and the whole script is
            // single-quoted with shq as one -r argument. When tables fail, at most five of them
            // are named in the output.
            val root = (if (pod.isNotEmpty()) stack.podPath else stack.path).trimEnd('/')
            progress("⚙ ${stack.name}: activando (Plugins::deploy + esquema)…")
            // getcwd() = raíz FS (fijada por el `cd` previo). Plugins::deploy
            // regenera Dinamic; después se crea o actualiza cada tabla de
            // Dinamic/Table con DbUpdater y se sale con código 1 si alguna falla.
            val act = "cd ${root.shq()} && ${stack.php()} -r " +
                """define('FS_FOLDER', getcwd()); require 'vendor/autoload.php'; if (is_file('config.php')) require 'config.php'; \FacturaScripts\Core\Kernel::init(); \FacturaScripts\Core\Plugins::deploy(); \FacturaScripts\Core\DbUpdater::rebuild(); ${'$'}ok = 0; ${'$'}mal = []; foreach (glob(FS_FOLDER . '/Dinamic/Table/*.xml') as ${'$'}f) {   ${'$'}t = basename(${'$'}f, '.xml');   if (\FacturaScripts\Core\DbUpdater::createOrUpdateTable(${'$'}t)) { ${'$'}ok++; }   else { ${'$'}mal[] = ${'$'}t . ': ' . \FacturaScripts\Core\DbUpdater::getLastError(); } } echo 'deploy ok · ', ${'$'}ok, ' tablas al dia'; if (${'$'}mal) { echo ', ', count(${'$'}mal), ' CON FALLO: ', implode(' | ', array_slice(${'$'}mal, 0, 5)); exit(1); }""".shq()
            val destino = if (pod.isNotEmpty()) "pod $pod:$root" else "$host:$root"
            // The same command string goes through PodExec for a pod or SshDeploy for SSH; r.ok
            // and r.message come from whichever was used.
            val r = if (pod.isNotEmpty()) PodExec.exec(workDir, pod, act) else SshDeploy.runRemote(workDir, host, act)
            // The pseudo keys __activate__ and __chown__ are appended after the per-target
            // outcomes, so callers see them as extra entries.
            outcomes += UpdateOutcome("__activate__", r.ok, "activación (Plugins::deploy) en $destino: ${r.message}")
            progress((if (r.ok) "✓" else "⚠") + " ${stack.name}: activación en $destino: ${r.message}")
            // chown sólo se aplica sobre el remoto SSH, no en el canal pod.
            if (pod.isEmpty() && r.ok && userGroup.isNotEmpty()) {
                // Runs only over SSH, only after a successful activation, and only when a
                // user:group is set. It changes ownership recursively on both Dinamic and MyFiles.
                progress("⚙ ${stack.name}: ajustando propietario ($userGroup) de Dinamic/MyFiles…")
                val chown = SshDeploy.runRemote(workDir, host, "chown -R ${userGroup.shq()} ${"$root/Dinamic".shq()} ${"$root/MyFiles".shq()}")
                outcomes += UpdateOutcome("__chown__", chown.ok, "propietario Dinamic/MyFiles: ${chown.message}")
                progress((if (chown.ok) "✓" else "⚠") + " ${stack.name}: chown: ${chown.message}")
            }
        }
        return UpdateResult(outcomes)
    }

    /** Informe de la sincronización de vendor/ sobre el remoto: fallo, tar de
     *  reserva (sin detalle por fichero), sin cambios o recuento de cambios. */
    private fun vendorMessage(stack: RemoteStack, t: UpdateTarget, res: SshDeploy.Result): String {
        // Checks are made in this order: failure, tar fallback (which gives no per-file lists), no
        // changes, then counts. For example, 3 transferred and 1 deleted produce "3
        // nuevo(s)/actualizado(s), 1 retirado(s)".
        if (!res.ok) return "⚠ ${stack.name}/vendor «${t.componentKey}»: no se pudo sincronizar (${res.method}: ${res.message})"
        if (res.method == "tar") return "↻ ${stack.name}/vendor «${t.componentKey}»: sincronizado con tar de reserva (reemplazo completo del directorio, sin detalle por fichero)"
        if (res.transferredPaths.isEmpty() && res.deletedPaths.isEmpty())
            return "· ${stack.name}/vendor «${t.componentKey}»: ya estaba igual que el local (sin cambios)"
        val parts = buildList {
            if (res.transferredPaths.isNotEmpty()) add("${res.transferredPaths.size} nuevo(s)/actualizado(s)")
            if (res.deletedPaths.isNotEmpty()) add("${res.deletedPaths.size} retirado(s)")
        }
        return "↻ ${stack.name}/vendor «${t.componentKey}»: ${parts.joinToString(", ")} — el remoto queda igual que el local"
    }

    /**
     * Wraps the string in single quotes for sh and turns each embedded ' into '\'' (close quote,
     * escaped quote, reopen). For example, it's becomes 'it'\''s'.
     */
    private fun String.shq() = "'" + replace("'", "'\\''") + "'"

    // ─── Lectura por API REST ───────────────────────────────────────────────

    /** Lee api/3/plugins; el token, si lo hay, se envía en X-Auth-Token. */
    private fun viaApi(stack: RemoteStack, token: String?): StackSnapshot {
        val raw = stack.apiUrl.trim()
        require(raw.isNotEmpty()) { "URL de API vacía." }
        val normalized = if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) raw else "https://$raw"
        val url = normalized.trimEnd('/') + "/api/3/plugins"

        // Connect timeout is 10 s and read timeout is 20 s. The X-Auth-Token header is sent only
        // when the secret is non-blank.
        return HttpRequests.request(url)
            .connectTimeout(10_000)
            .readTimeout(20_000)
            .tuner { conn -> if (!token.isNullOrBlank()) conn.setRequestProperty("X-Auth-Token", token) }
            .connect { req ->
                val body = req.readString()
                // The core version comes only from the X-Core-Version response header; a missing
                // or blank header leaves the platform null.
                val coreHeader = req.connection.getHeaderField("X-Core-Version")

                // Parseo manual campo a campo: clave por "folder" o, si falta, por "name".
                val components = HashMap<String, RemoteVersion>()
                // The body must be a JSON array. Anything else makes asJsonArray throw, and that
                // exception leaves readVersion.
                val arr = JsonParser.parseString(body).asJsonArray
                for (el in arr) {
                    val o = el.asJsonObject
                    // The key is folder if non-blank, otherwise name. An entry with neither is
                    // skipped, and a later entry with the same key replaces an earlier one.
                    val key = o.get("folder")?.asString?.takeIf { s -> s.isNotBlank() }
                        ?: o.get("name")?.asString ?: continue
                    val versionEl = o.get("version")
                    val rawVersion = versionEl?.asString.orEmpty()
                    // runCatching turns a version that cannot be read as a number, or an enabled
                    // value that cannot be read as a boolean, into null instead of failing the
                    // whole read.
                    val versionNum = runCatching { versionEl?.asDouble }.getOrNull()
                    val enabled = runCatching { o.get("enabled")?.asBoolean }.getOrNull()
                    // The numeric form is used to clean the display text, so a JSON version of 2.1
                    // is shown as "2.1".
                    components[key] = RemoteVersion(cleanVersion(rawVersion, versionNum), versionNum, enabled)
                }
                StackSnapshot(coreHeader?.takeIf { it.isNotBlank() }, components)
            }
    }

    // ─── Lectura por SSH (parsea facturascripts.ini remotos) ────────────────

    /** Lee raíz + plugins ejecutando un único script por SSH y parsea su salida. */
    private fun viaSsh(project: Project, stack: RemoteStack): StackSnapshot {
        val host = stack.sshHost.trim()
        val root = stack.path.trimEnd('/')
        val basePath = project.basePath ?: "."
        // BatchMode=yes stops ssh from prompting for a password, and ConnectTimeout limits
        // connecting to 10 s. The whole run is given 60 000 ms. The script is sent as one argument
        // for the remote shell to run.
        val out = GitCli.exec(
            basePath,
            listOf("ssh", "-o", "BatchMode=yes", "-o", "ConnectTimeout=10", host, readIniScript(root)),
            60_000,
        )
        // A non-zero exit throws with stderr followed by stdout. Only when both are blank does it
        // use "ssh exit N".
        if (out.exitCode != 0) {
            val msg = (out.stderr + out.stdout).trim()
            throw RuntimeException(msg.ifBlank { "ssh exit ${out.exitCode}" })
        }
        return parseIniScriptOutput(out.stdout)
    }

    /** Lectura por `podman exec` — mismo script que SSH pero sin red ni credenciales: usa el podman local. */
    private fun viaPod(project: Project, stack: RemoteStack): StackSnapshot {
        val container = stack.podContainer.trim()
        val root = stack.podPath.trimEnd('/')
        val basePath = project.basePath ?: "."
        val out = GitCli.exec(
            basePath,
            listOf("podman", "exec", container, "sh", "-c", readIniScript(root)),
            60_000,
        )
        if (out.exitCode != 0) {
            val msg = (out.stderr + out.stdout).trim()
            throw RuntimeException(msg.ifBlank { "podman exec exit ${out.exitCode}" })
        }
        return parseIniScriptOutput(out.stdout)
    }

    /** Script común a canal SSH y pod — `<root>` ya normalizado (sin `/` final). */
    private fun readIniScript(root: String): String =
        "for d in \"$root\"/Plugins/*/; do n=\$(basename \"\$d\"); " +
            "f=\"\${d}facturascripts.ini\"; [ -f \"\$f\" ] || continue; " +
            "v=\$(grep -iE '^[[:space:]]*version' \"\$f\" | head -1 | tr -cd '0-9.'); " +
            "echo \"PLUGIN|\$n|\$v\"; done; " +
            "echo \"CORE|\$(sed -n '/function version/,\$p' \"$root\"/Core/Kernel.php 2>/dev/null | grep -oE 'return[[:space:]]+[0-9.]+' | head -1 | tr -cd '0-9.')\""

    /**
     * The shared script prints "PLUGIN|<folder>|<version>" for each plugin folder that has an ini,
     * then one "CORE|<version>" line. Each version is the first line starting with "version" (any
     * case), reduced to digits and dots: version = '1.5' becomes "1.5".
     */
    private fun parseIniScriptOutput(stdout: String): StackSnapshot {
        var platform: String? = null
        val components = HashMap<String, RemoteVersion>()
        stdout.lineSequence().forEach { line ->
            val parts = line.trim().split('|')
            when {
                // Lines of any other shape are ignored, and a blank CORE value gives a null
                // platform. A '|' inside a folder name changes the part count, so that line is
                // dropped.
                parts.size == 2 && parts[0] == "CORE" -> platform = parts[1].takeIf { it.isNotBlank() }
                parts.size == 3 && parts[0] == "PLUGIN" -> {
                    val raw = parts[2]
                    // For example, "PLUGIN|Foo|1.5" stores key Foo with raw "1.5" and number 1.5,
                    // while "PLUGIN|Bar|" stores an empty raw value and a null number.
                    components[parts[1]] = RemoteVersion(raw, raw.toDoubleOrNull())
                }
            }
        }
        return StackSnapshot(platform, components)
    }
}
