// Stand-in for the IntelliJ Platform API (not the IDE's code): notifications, printed to stdout and
// shown as a balloon (a small undecorated window) in the bottom-right corner of the project's host window.
package com.intellij.notification

import com.intellij.host.HOST_FRAME
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.KeyboardFocusManager
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.Timer

enum class NotificationType { INFORMATION, WARNING, ERROR }

class NotificationGroupManager private constructor() {
    private val groups = java.util.concurrent.ConcurrentHashMap<String, NotificationGroup>()
    fun getNotificationGroup(groupId: String): NotificationGroup = groups.getOrPut(groupId) { NotificationGroup(groupId) }

    companion object {
        private val instance = NotificationGroupManager()
        @JvmStatic fun getInstance() = instance
    }
}

class NotificationGroup internal constructor(val displayId: String) {
    fun createNotification(content: String, type: NotificationType) = Notification(displayId, content, type)
}

class Notification(val groupId: String, val content: String, val type: NotificationType) {
    fun notify(project: Project?) {
        // Each notification is also printed to standard output and then drawn as this stub's own
        // undecorated window, while the IDE hands it to its notification system and prints
        // nothing.
        println("[$groupId ${type.name}] $content")
        SwingUtilities.invokeLater { Balloon.show(this, project) }
    }
}

private object Balloon {
    private val open = mutableListOf<JWindow>()

    fun show(n: Notification, project: Project?) {
        val owner = project?.getUserData(HOST_FRAME) ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        if (owner == null || !owner.isShowing) return
        val color = when (n.type) {
            NotificationType.INFORMATION -> Color(0x3574F0)
            NotificationType.WARNING -> Color(0xE0A000)
            NotificationType.ERROR -> Color(0xD03030)
        }
        val html = n.content.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>")
        val window = JWindow(owner)
        window.contentPane = JPanel(BorderLayout()).apply {
            border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 4, 1, 1, color), BorderFactory.createEmptyBorder(8, 10, 8, 10))
            add(JLabel("<html><div style='width:280px'><b>${n.groupId}</b><br>$html</div></html>"))
            toolTipText = "Clic para cerrar"
        }
        window.pack()
        val close = { window.dispose(); open.remove(window); layout(owner) }
        window.contentPane.addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) = close() })
        Timer(if (n.type == NotificationType.INFORMATION) 8000 else 15000) { close() }.apply { isRepeats = false; start() }
        open.add(0, window)
        layout(owner)
        window.isVisible = true
    }

    /** Stacks the open balloons upwards from the owner's bottom-right corner, newest at the bottom. */
    private fun layout(owner: java.awt.Window) {
        var bottom = owner.y + owner.height - 12
        for (w in open.filter { it.owner === owner }) {
            w.setLocation(owner.x + owner.width - w.width - 12, bottom - w.height)
            bottom -= w.height + 6
        }
    }
}
