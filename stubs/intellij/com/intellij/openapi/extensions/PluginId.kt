// Stand-in for the IntelliJ Platform API (not the IDE's code): a plugin's id.
package com.intellij.openapi.extensions

data class PluginId private constructor(val idString: String) {
    companion object {
        @JvmStatic fun getId(idString: String): PluginId = PluginId(idString)
    }
}
