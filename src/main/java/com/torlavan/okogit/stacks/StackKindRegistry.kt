package com.torlavan.okogit.stacks

import com.torlavan.okogit.stacks.kinds.FacturaScriptsKind
import com.torlavan.okogit.stacks.kinds.ScriptsRsyncKind

/**
 * Catálogo de tipos soportados. El primero es el de por defecto
 * (FacturaScripts) y ScriptsRsync sale en segundo lugar.
 */
object StackKindRegistry {

    /**
     * Order matters here: default() returns the first entry, and all() lists the kinds in this
     * order.
     */
    private val kinds: List<StackKind> = listOf(
        FacturaScriptsKind,
        ScriptsRsyncKind,
    )

    fun all(): List<StackKind> = kinds

    /**
     * Returns null for an unknown id. If two kinds share an id, the earlier entry wins.
     */
    fun byId(id: String): StackKind? = kinds.firstOrNull { it.id == id }

    /** El tipo por defecto (el primero del catálogo). */
    fun default(): StackKind = kinds.first()
}
