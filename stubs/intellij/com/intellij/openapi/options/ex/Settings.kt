// Stand-in for the IntelliJ Platform API (not the IDE's code): the open Settings dialog, as its
// pages find it through their data context (Settings.KEY).
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable

abstract class Settings {
    /** The dialog's page of class [type], or null. */
    abstract fun find(type: Class<*>): Configurable?
    /** Shows [configurable]'s page. */
    abstract fun select(configurable: Configurable?)

    companion object {
        @JvmField val KEY: DataKey<Settings> = DataKey.create("SettingsEditor")
    }
}
