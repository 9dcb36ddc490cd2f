// Stand-in for the IntelliJ Platform API (not the IDE's code): typed keys and the data an action sees.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

fun interface DataContext {
    fun getData(dataId: String): Any?

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?
}

class DataKey<T> private constructor(val name: String) {
    fun getData(dataContext: DataContext): T? = dataContext.getData(this)
    override fun toString() = name

    companion object {
        private val keys = java.util.concurrent.ConcurrentHashMap<String, DataKey<*>>()
        @Suppress("UNCHECKED_CAST")
        @JvmStatic fun <T> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
    }
}

object CommonDataKeys {
    @JvmField val PROJECT = DataKey.create<Project>("project")
    @JvmField val VIRTUAL_FILE = DataKey.create<VirtualFile>("virtualFile")
}

/** Where an action is invoked from. */
object ActionPlaces {
    const val TOOLWINDOW_CONTENT = "ToolwindowContent"
    const val TOOLWINDOW_TITLE = "ToolwindowTitle"
    const val MAIN_MENU = "MainMenu"
    const val PROJECT_VIEW_POPUP = "ProjectViewPopup"
}
