// Stand-in for the IntelliJ Platform API (not the IDE's code): tool window events on the project's bus.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.util.messages.Topic

interface ToolWindowManagerListener {
    fun toolWindowShown(toolWindow: ToolWindow) {}

    companion object {
        @JvmField val TOPIC: Topic<ToolWindowManagerListener> = Topic.create("tool window events", ToolWindowManagerListener::class.java)
    }
}
