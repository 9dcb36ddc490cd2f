// Stand-in for the IntelliJ Platform API (not the IDE's code): the data context of a Swing
// component, answered by the providers registered on it or on its ancestors.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component
import javax.swing.JComponent

class DataManager private constructor() {
    fun getDataContext(component: Component?): DataContext = DataContext { dataId ->
        generateSequence(component) { it.parent }.firstNotNullOfOrNull { c ->
            ((c as? JComponent)?.getClientProperty(PROVIDER) as? ((String) -> Any?))?.invoke(dataId)
        } ?: if (dataId == "contextComponent") component else null
    }

    companion object {
        private const val PROVIDER = "okogit.host.dataProvider"
        private val instance = DataManager()
        @JvmStatic fun getInstance() = instance
        /** Host side: [provider] answers data ids for [component] and everything inside it. */
        internal fun registerDataProvider(component: JComponent, provider: (String) -> Any?) = component.putClientProperty(PROVIDER, provider)
    }
}
