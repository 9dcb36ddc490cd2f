// Stand-in for the IntelliJ Platform API (not the IDE's code): the tabs of a tool window, shown by
// its ContentManager as a JTabbedPane or as a combo box over the selected tab's component.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JPanel

class Content internal constructor(val component: JComponent, displayName: String?) : UserDataHolderBase() {
    internal var manager: ContentManager? = null
    private var disposer: Disposable? = null

    var displayName: String? = displayName
        set(value) { field = value; manager?.contentChanged(this) }
    var description: String? = null
        set(value) { field = value; manager?.contentChanged(this) }
    var tabColor: Color? = null
        set(value) { field = value; manager?.contentChanged(this) }
    /**
     * Setting this has no effect in this stub, while IntelliJ uses it to decide whether a tab can
     * be closed.
     */
    var isCloseable = true

    fun setDisposer(disposer: Disposable) { this.disposer = disposer }

    internal fun dispose() { disposer?.let { Disposer.dispose(it) } }

    override fun toString() = displayName ?: ""
}

class ContentFactory private constructor() {
    /**
     * isLockable is ignored here, while IntelliJ uses it to make the tab pinnable.
     */
    fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content =
        Content(component ?: JPanel(), displayName)

    companion object {
        private val instance = ContentFactory()
        @JvmStatic fun getInstance() = instance
    }
}

class ContentManagerEvent(source: Any, val content: Content, val operation: ContentOperation) : java.util.EventObject(source) {
    @Suppress("EnumEntryName")
    enum class ContentOperation { add, remove, undefined }
}

interface ContentManagerListener : java.util.EventListener {
    /**
     * This is the only callback here, while IntelliJ's listener also has contentAdded,
     * contentRemoveQuery and contentRemoved.
     */
    fun selectionChanged(event: ContentManagerEvent) {}
}
