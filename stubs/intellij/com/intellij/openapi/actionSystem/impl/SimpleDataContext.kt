// Stand-in for the IntelliJ Platform API (not the IDE's code): a data context holding fixed values.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project

class SimpleDataContext private constructor(private val values: Map<String, Any?>) : DataContext {
    override fun getData(dataId: String): Any? = values[dataId]

    /**
     * This builder has no parent context, so a key that was not added gives null. The platform's
     * builder can chain a parent context.
     */
    class Builder internal constructor() {
        private val values = LinkedHashMap<String, Any?>()
        fun <T> add(key: DataKey<T>, value: T?): Builder = apply { values[key.name] = value }
        fun build(): DataContext = SimpleDataContext(values)
    }

    companion object {
        @JvmStatic fun builder(): Builder = Builder()
        @JvmStatic fun getProjectContext(project: Project): DataContext = builder().add(CommonDataKeys.PROJECT, project).build()
    }
}
