// Stand-in for the IntelliJ Platform API (not the IDE's code): the key of a stored secret and
// the secret itself.
package com.intellij.credentialStore

data class CredentialAttributes(val serviceName: String, val userName: String? = null)

class Credentials(val userName: String?, val password: String?) {
    fun getPasswordAsString(): String? = password
    override fun toString() = "Credentials(userName=$userName)"
}

/** A service name unique to [subsystem] and [key]. */
fun generateServiceName(subsystem: String, key: String): String = "$subsystem — $key"
