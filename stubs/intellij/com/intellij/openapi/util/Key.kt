// Stand-in for the IntelliJ Platform API (not the IDE's code): typed keys for user data.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
    }
}

open class UserDataHolderBase {
    private val data = java.util.concurrent.ConcurrentHashMap<Key<*>, Any>()
    @Suppress("UNCHECKED_CAST")
    fun <T> getUserData(key: Key<T>): T? = data[key] as T?
    fun <T> putUserData(key: Key<T>, value: T?) { if (value == null) data.remove(key) else data[key] = value }
}
