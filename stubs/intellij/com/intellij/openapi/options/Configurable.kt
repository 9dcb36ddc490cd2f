// Stand-in for the IntelliJ Platform API (not the IDE's code): a page of the Settings dialog.
package com.intellij.openapi.options

import javax.swing.JComponent

interface Configurable {
    fun getDisplayName(): String
    fun createComponent(): JComponent?
    fun isModified(): Boolean
    fun apply()
    fun reset() {}
    fun disposeUIResources() {}
}
