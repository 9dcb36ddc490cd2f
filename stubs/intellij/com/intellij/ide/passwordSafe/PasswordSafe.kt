// Stand-in for the IntelliJ Platform API (not the IDE's code): a secret store kept in a file of
// the host's application settings folder (never under the project), read when first asked and
// written on each change, so secrets outlive a restart as the IDE's do.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.openapi.components.ServiceContainer
import java.io.File
import java.util.Properties

class PasswordSafe private constructor() {
    private val file get() = File(ServiceContainer.configDir(), "passwords.properties")
    private val store: Properties by lazy {
        Properties().also { p -> file.takeIf { it.isFile }?.reader(Charsets.UTF_8)?.use { p.load(it) } }
    }

    /** Each entry is "user TAB password" under the service name. */
    fun get(attributes: CredentialAttributes): Credentials? = synchronized(store) {
        store.getProperty(attributes.serviceName)?.split('\t', limit = 2)
            ?.let { Credentials(it[0].ifEmpty { null }, it.getOrNull(1)) }
    }

    /** Stores [credentials] under the attributes' service name; null removes the entry. */
    fun set(attributes: CredentialAttributes, credentials: Credentials?) = synchronized(store) {
        if (credentials == null) store.remove(attributes.serviceName)
        else store.setProperty(attributes.serviceName, (credentials.userName ?: "") + "\t" + (credentials.password ?: ""))
        file.parentFile.mkdirs()
        file.writer(Charsets.UTF_8).use { store.store(it, "OkoGit host: PasswordSafe") }
    }

    fun getPassword(attributes: CredentialAttributes): String? = get(attributes)?.password

    companion object {
        /** Java callers see it as getInstance(). */
        @JvmStatic val instance = PasswordSafe()
    }
}
