// Stand-in for the IntelliJ Platform API (not the IDE's code): an open project folder with its
// message bus and project-level services, saved under <folder>/.idea.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import java.io.File

class Project(basePath: String) : UserDataHolderBase(), Disposable {
    val basePath: String? = File(basePath).absoluteFile.normalize().path
    val name: String get() = File(basePath!!).name
    val locationHash: String get() = name + Integer.toHexString(basePath.hashCode())
    val messageBus = MessageBus()
    private val services = ServiceContainer(this)
    @Volatile var isDisposed = false
        private set

    fun <T : Any> getService(cls: Class<T>): T = services.get(cls)

    /** Writes every project-level state component to its .idea file. */
    fun save() = services.saveAll()

    /** Reads again the state components whose .idea file changed on disk. */
    fun reloadChangedState() = services.reloadChanged()

    fun close() {
        if (isDisposed) return
        runCatching { save() }
        Disposer.dispose(this)
    }

    override fun dispose() { isDisposed = true; OPEN.remove(this) }

    override fun toString() = "Project($basePath)"

    companion object {
        /** Projects the host has open, so a file refresh can reach their state components. */
        val OPEN = java.util.concurrent.CopyOnWriteArrayList<Project>()
    }
}
