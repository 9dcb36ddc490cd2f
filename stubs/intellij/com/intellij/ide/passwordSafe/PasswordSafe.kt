// Stand-in for the IntelliJ Platform API (not the IDE's code): a secret store kept in memory
// for the life of the process.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import java.util.concurrent.ConcurrentHashMap

class PasswordSafe private constructor() {
    private val store = ConcurrentHashMap<String, Credentials>()

    fun get(attributes: CredentialAttributes): Credentials? = store[attributes.serviceName]

    /** Stores [credentials] under the attributes' service name; null removes the entry. */
    fun set(attributes: CredentialAttributes, credentials: Credentials?) {
        if (credentials == null) store.remove(attributes.serviceName) else store[attributes.serviceName] = credentials
    }

    fun getPassword(attributes: CredentialAttributes): String? = get(attributes)?.password

    companion object {
        /** Java callers see it as getInstance(). */
        @JvmStatic val instance = PasswordSafe()
    }
}
