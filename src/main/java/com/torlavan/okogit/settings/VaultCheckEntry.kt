package com.torlavan.okogit.settings

import kotlin.jvm.JvmField

/** Resultado del último "probar conexión Vault". */
class VaultCheckEntry {
    /**
     * Defaults mean no check recorded yet: ok false, checkedAt 0, no secrets.
     */
    @JvmField var ok: Boolean = false
    @JvmField var message: String = ""
    @JvmField var checkedAt: Long = 0L
    @JvmField var secretCount: Int = 0
}
