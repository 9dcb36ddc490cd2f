package com.torlavan.okogit.stacks

import kotlin.jvm.JvmField

/** Una stack remota configurable. */
class RemoteStack {
    @JvmField var id: String = ""
    @JvmField var name: String = ""
    @JvmField var kindId: String = ""
    @JvmField var apiUrl: String = ""
    @JvmField var sshHost: String = ""
    @JvmField var path: String = ""
    @JvmField var sshUserGroup: String = ""
    @JvmField var sshChmod: String = "D755,F644"
    @JvmField var phpBinary: String = ""
    @JvmField var podContainer: String = ""
    @JvmField var podPath: String = ""
    /** Vía única legacy ("api" o "ssh"); ver [migrateChannels]. */
    @JvmField var accessId: String = ""
    /** URL de la vía única legacy. */
    @JvmField var url: String = ""
    @JvmField var useVault: Boolean = false
    /** Patrones de despliegue excluidos (uno por línea): BASE por tipo de stack + deltas ("!patrón"). */
    @JvmField var deployExcludesRaw: String = ""

    /**
     * Every field must be listed here; a field left out gets its default in the copy.
     */
    fun copyStack() = RemoteStack().also { c ->
        c.id = id; c.name = name; c.kindId = kindId; c.apiUrl = apiUrl; c.sshHost = sshHost
        c.path = path; c.sshUserGroup = sshUserGroup; c.sshChmod = sshChmod; c.phpBinary = phpBinary
        c.podContainer = podContainer; c.podPath = podPath; c.useVault = useVault
        c.deployExcludesRaw = deployExcludesRaw
        c.accessId = accessId; c.url = url
    }

    fun php(): String = phpBinary.trim().ifEmpty { "php" }

    /**
     * Migra la vía única legacy (accessId+url) al campo correspondiente (apiUrl/sshHost).
     * Devuelve true si cambió algo. Idempotente: vaciado accessId/url no vuelve a migrar.
     */
    fun migrateChannels(): Boolean {
        if (url.isBlank()) return false
        var changed = false
        when (accessId) {
            StackKind.ACCESS_API -> if (apiUrl.isBlank()) { apiUrl = url; changed = true }
            StackKind.ACCESS_SSH -> if (sshHost.isBlank()) { sshHost = url; changed = true }
        }
        // The legacy fields are cleared only when a value was copied. If the target was already
        // set, or accessId is unknown, they are kept.
        if (changed) { accessId = ""; url = "" }
        return changed
    }

    /** Excludes efectivos: defaults del tipo + deltas (`!patrón` quita uno; `!*` vacía la base). */
    fun deployExcludes(kind: StackKind): List<String> {
        val lines = deployExcludesRaw.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        // "!*" clears the defaults wherever it appears in the list. The linked set keeps order and
        // drops duplicates. Example: defaults [.git, vendor] with lines "!vendor" and "cache" give
        // [.git, cache].
        val result = if (lines.any { it == "!*" }) linkedSetOf<String>()
                     else kind.defaultExcludes.toCollection(linkedSetOf())
        lines.forEach { l ->
            when {
                l == "!*" -> Unit
                l.startsWith("#") -> Unit
                // A "!" line removes only what is already in the set, so the same pattern added on
                // a later line stays.
                l.startsWith("!") -> result.remove(l.substring(1).trim())
                else -> result.add(l)
            }
        }
        return result.toList()
    }

    fun ensureId(): String {
        // The id is generated once; later calls return the same value.
        if (id.isBlank()) id = java.util.UUID.randomUUID().toString()
        return id
    }
}
