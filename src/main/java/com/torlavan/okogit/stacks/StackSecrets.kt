package com.torlavan.okogit.stacks

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.project.Project

/**
 * Acceso **por stack** a su clave/token. Dos almacenes posibles:
 * - KEYCHAIN: "OkoGit stack" keyed `locationHash:id` (o por el nombre del stack).
 * - VAULT compartido ([StackVault]) — opt-in por stack (`useVault`).
 *
 * [get] prefiere el vault si el stack lo usa. [set] guarda en el vault (y borra
 * la copia del Keychain) si el stack lo usa, el vault está disponible y hay
 * recipients; si no, o si el vault falla, guarda en el Keychain.
 */
object StackSecrets {

    /**
     * Entries are namespaced by project.locationHash, so the same stack key in two projects maps
     * to separate Keychain entries.
     */
    private fun attr(project: Project, key: String): CredentialAttributes =
        CredentialAttributes(generateServiceName("OkoGit stack", "${project.locationHash}:$key"))

    /** Clave del stack: vault si el stack lo usa y la tiene, Keychain si no. */
    fun get(project: Project, stack: RemoteStack): String? {
        // If the vault has no value, the lookup falls back to the Keychain, so a stack just
        // switched to the vault still reads its old entry.
        if (stack.useVault) StackVault.get(project, stack)?.let { return it }
        return keychainGet(project, stack)
    }

    fun set(project: Project, stack: RemoteStack, secret: String?) {
        // A null or empty secret never goes to the vault. It falls through and is cleared below.
        if (stack.useVault && !secret.isNullOrEmpty()) {
            val recipients = StackVault.effectiveRecipients(project)
            if (StackVault.available() && recipients.isNotEmpty()) {
                try {
                    StackVault.put(project, stack, secret, recipients)
                    // This runs only after put succeeds, so a failed vault write leaves the
                    // Keychain copy in place.
                    keychainClear(project, stack)
                    return
                } catch (_: Exception) {
                    // El vault falló: se guarda en el Keychain.
                }
            }
        }
        // An empty secret clears every place get reads: the Keychain under the id and the name,
        // and the stack's vault entry.
        if (secret.isNullOrEmpty()) {
            keychainClear(project, stack)
            if (stack.useVault) StackVault.readAll(project)?.takeIf { stack.id in it || stack.name in it }?.let {
                runCatching { StackVault.writeAll(project, it - stack.id - stack.name, StackVault.effectiveRecipients(project)) }
            }
            return
        }
        // The write uses the id key only, so an existing entry under the stack name stays readable
        // by keychainGet.
        PasswordSafe.instance.set(attr(project, stack.ensureId()), if (secret.isNullOrEmpty()) null else Credentials(stack.name, secret))
    }

    /** ¿La clave viajará con el repo (vault compartido con recipients)? */
    fun willTravel(project: Project, stack: RemoteStack): Boolean =
        stack.useVault && StackVault.available() && StackVault.effectiveRecipients(project).isNotEmpty()

    fun keychainGet(project: Project, stack: RemoteStack): String? {
        // The id is tried first and the name is the fallback. Blank keys are skipped, so nothing
        // is looked up under an empty key.
        if (stack.id.isNotBlank()) {
            PasswordSafe.instance.getPassword(attr(project, stack.id))?.let { return it }
        }
        if (stack.name.isNotBlank()) {
            return PasswordSafe.instance.getPassword(attr(project, stack.name))
        }
        return null
    }

    fun keychainClear(project: Project, stack: RemoteStack) {
        // Both keys that keychainGet may read are cleared, so neither can shadow the vault value.
        if (stack.id.isNotBlank()) PasswordSafe.instance.set(attr(project, stack.id), null)
        if (stack.name.isNotBlank()) PasswordSafe.instance.set(attr(project, stack.name), null)
    }
}
