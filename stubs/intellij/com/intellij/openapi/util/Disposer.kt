// Stand-in for the IntelliJ Platform API (not the IDE's code): a tree of disposables.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()
    private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

    @Synchronized
    fun register(parent: Disposable, child: Disposable) {
        // Registering under a parent that is already disposed disposes the child here; the
        // IntelliJ Disposer throws instead.
        if (parent in disposed) { dispose(child); return }
        children.getOrPut(parent) { mutableListOf() }.add(child)
    }

    fun newDisposable(name: String = ""): Disposable = object : Disposable {
        override fun dispose() {}
        override fun toString() = name
    }

    fun isDisposed(d: Disposable): Boolean = synchronized(this) { d in disposed }

    fun dispose(d: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(d)) return
            children.remove(d).orEmpty().reversed()
        }
        kids.forEach { dispose(it) }
        synchronized(this) { children.values.forEach { it.remove(d) } }
        runCatching { d.dispose() }.onFailure { it.printStackTrace() }
    }
}
