// Stand-in for the IntelliJ Platform API (not the IDE's code): popups as undecorated windows that
// close on Escape or when they lose focus — a filterable chooser list or any component.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class LightweightWindowEvent(private val popup: JBPopup, val isOk: Boolean = false) {
    fun asPopup(): JBPopup = popup
}

interface JBPopupListener {
    fun beforeShown(event: LightweightWindowEvent) {}
    fun onClosed(event: LightweightWindowEvent) {}
}

/** A popup window around [content]; it is built when shown and disposed when closed. */
open class JBPopup internal constructor(
    private val content: JComponent,
    private val title: String?,
    private val focus: JComponent?,
) {
    private val listeners = mutableListOf<JBPopupListener>()
    private var window: JDialog? = null
    private var closed = false

    fun addListener(listener: JBPopupListener) { listeners += listener }

    val isVisible: Boolean get() = window?.isVisible == true

    fun showUnderneathOf(component: Component) {
        val p = component.locationOnScreen
        show(SwingUtilities.getWindowAncestor(component)) { Point(p.x, p.y + component.height) }
    }

    fun showInCenterOf(component: Component) = show(SwingUtilities.getWindowAncestor(component)) { size -> centerOf(component, size) }

    /** At the mouse pointer, in the window of the context component when the context has one. */
    fun showInBestPositionFor(dataContext: DataContext) {
        // IntelliJ places such popups from the context, for example at an editor's caret, while
        // this one uses nothing of the context but the component's window.
        val c = dataContext.getData("contextComponent") as? Component
        val owner = c?.let { it as? Window ?: SwingUtilities.getWindowAncestor(it) } ?: activeWindow()
        show(owner) { MouseInfo.getPointerInfo()?.location ?: Point(0, 0) }
    }

    /** Over the active window, or the project's window when none is showing (a dialog or popup just closed). */
    fun showCenteredInCurrentWindow(project: Project) {
        val w = activeWindow()?.takeIf { it.isShowing } ?: project.getUserData(com.intellij.host.HOST_FRAME)
        show(w) { size -> if (w != null) centerOf(w, size) else screenCenter(size) }
    }

    fun showInFocusCenter() {
        val f = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner?.takeIf { it.isShowing }
            ?: activeWindow()?.takeIf { it.isShowing }
        show(f?.let { it as? Window ?: SwingUtilities.getWindowAncestor(it) }) { size -> if (f != null) centerOf(f, size) else screenCenter(size) }
    }

    fun cancel() = close(false)

    internal fun close(ok: Boolean) {
        if (closed) return
        closed = true
        handBack = window?.owner
        window?.dispose()
        window = null
        val event = LightweightWindowEvent(this, ok)
        listeners.toList().forEach { it.onClosed(event) }
    }

    private fun show(owner: Window?, place: (Dimension) -> Point) {
        check(window == null && !closed) { "popup already shown" }
        val w = JDialog(owner, java.awt.Dialog.ModalityType.MODELESS)
        val screen = (owner?.graphicsConfiguration ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration).bounds
        window = w
        w.isUndecorated = true
        w.contentPane = JPanel(BorderLayout()).apply {
            border = BorderFactory.createLineBorder(UIManager.getColor("Separator.foreground") ?: java.awt.Color.GRAY)
            if (!title.isNullOrEmpty()) add(JLabel(title).apply {
                font = font.deriveFont(java.awt.Font.BOLD)
                border = BorderFactory.createEmptyBorder(4, 8, 4, 8)
            }, BorderLayout.NORTH)
            // Content taller than the cap below scrolls instead of being cut off.
            add(if (content.preferredSize.height <= screen.height * 2 / 3) content
                else JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER).apply { border = null },
                BorderLayout.CENTER)
        }
        w.rootPane.registerKeyboardAction({ cancel() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        w.addWindowListener(object : WindowAdapter() {
            private var active = false
            override fun windowActivated(e: WindowEvent) { active = true }
            override fun windowDeactivated(e: WindowEvent) {
                // Only a popup the user was in closes when left; a window of our own (a dialog
                // opened from the popup) does not close it, and the focus that a popup just closed
                // hands back to its owner, arriving late, is taken back.
                if (closed || !active || e.oppositeWindow?.owner === w) return
                if (handBack == null || e.oppositeWindow !== handBack) cancel()
                else { handBack = null; SwingUtilities.invokeLater { (focus ?: content).requestFocus() } }
            }
        })
        w.pack()
        w.setSize(w.width.coerceAtMost(screen.width * 2 / 3), w.height.coerceAtMost(screen.height * 2 / 3))
        val at = place(w.size)
        w.setLocation(at.x.coerceIn(screen.x, (screen.x + screen.width - w.width).coerceAtLeast(screen.x)),
            at.y.coerceIn(screen.y, (screen.y + screen.height - w.height).coerceAtLeast(screen.y)))
        val event = LightweightWindowEvent(this)
        listeners.toList().forEach { it.beforeShown(event) }
        w.isVisible = true
        (focus ?: content).requestFocusInWindow()
    }

    private fun activeWindow(): Window? = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

    private fun centerOf(c: Component, size: Dimension): Point {
        val p = c.locationOnScreen
        return Point(p.x + (c.width - size.width) / 2, p.y + (c.height - size.height) / 2)
    }

    private fun screenCenter(size: Dimension): Point {
        val b = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        return Point(b.x + (b.width - size.width) / 2, b.y + (b.height - size.height) / 2)
    }

    private companion object {
        /** The window the last closed popup handed the focus back to, until that is seen or the user presses a key or button. */
        var handBack: Window? = null

        init {
            Toolkit.getDefaultToolkit().addAWTEventListener({ e ->
                if (e.id == MouseEvent.MOUSE_PRESSED || e.id == KeyEvent.KEY_PRESSED || e.id == WindowEvent.WINDOW_ACTIVATED && e.source === handBack) handBack = null
            }, AWTEvent.MOUSE_EVENT_MASK or AWTEvent.KEY_EVENT_MASK or AWTEvent.WINDOW_EVENT_MASK)
        }
    }
}

/** A list of items with a filter field; a click or Enter chooses the selected item. */
class IPopupChooserBuilder<T> internal constructor(private val items: List<T>) {
    private var title: String? = null
    private var renderer: ListCellRenderer<in T>? = null
    private var namer: ((T) -> String)? = null
    private var callback: ((T) -> Unit)? = null

    fun setTitle(title: String) = apply { this.title = title }
    fun setRenderer(renderer: ListCellRenderer<in T>) = apply { this.renderer = renderer }
    fun setNamerForFiltering(namer: (T) -> String) = apply { this.namer = namer }
    fun setItemChosenCallback(callback: (T) -> Unit) = apply { this.callback = callback }

    fun createPopup(): JBPopup {
        val model = DefaultListModel<T>()
        val list = JList(model).apply {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            visibleRowCount = items.size.coerceIn(1, 15)
            renderer?.let { cellRenderer = it }
        }
        val filter = JTextField()
        fun refill() {
            val q = filter.text.trim()
            model.clear()
            // Matching is a plain case-insensitive substring test in a separate filter field,
            // while IntelliJ's chooser filters with speed search and its own matcher.
            items.filter { q.isEmpty() || (namer?.invoke(it) ?: it.toString()).contains(q, ignoreCase = true) }.forEach { model.addElement(it) }
            if (!model.isEmpty) list.selectedIndex = 0
        }
        refill()
        val panel = JPanel(BorderLayout()).apply {
            add(filter, BorderLayout.NORTH)
            add(JScrollPane(list).apply { border = null }, BorderLayout.CENTER)
            preferredSize = Dimension(preferredSize.width.coerceAtLeast(260), preferredSize.height)
        }
        val popup = JBPopup(panel, title, filter)
        fun choose() {
            if (list.selectedIndex < 0) return
            val item = list.selectedValue
            popup.close(true)
            callback?.invoke(item)
        }
        filter.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = refill()
            override fun removeUpdate(e: DocumentEvent) = refill()
            override fun changedUpdate(e: DocumentEvent) = refill()
        })
        val keys = object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    KeyEvent.VK_ENTER -> { e.consume(); choose() }
                    KeyEvent.VK_DOWN -> if (e.source === filter) { list.selectedIndex = (list.selectedIndex + 1).coerceAtMost(model.size - 1); list.ensureIndexIsVisible(list.selectedIndex) }
                    KeyEvent.VK_UP -> if (e.source === filter) { list.selectedIndex = (list.selectedIndex - 1).coerceAtLeast(0); list.ensureIndexIsVisible(list.selectedIndex) }
                }
            }
        }
        filter.addKeyListener(keys)
        list.addKeyListener(keys)
        list.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                if (SwingUtilities.isLeftMouseButton(e) && list.locationToIndex(e.point).let { it >= 0 && list.getCellBounds(it, it).contains(e.point) }) choose()
            }
        })
        return popup
    }
}

/** A popup around a given component. */
class ComponentPopupBuilder internal constructor(private val content: JComponent, private val focus: JComponent?) {
    private var title: String? = null

    fun setTitle(title: String) = apply { this.title = title }
    /**
     * These three settings are ignored: the popup is always an undecorated window the user can
     * neither resize nor drag, and it always takes the focus, while IntelliJ honours them.
     */
    fun setResizable(@Suppress("UNUSED_PARAMETER") resizable: Boolean) = this
    fun setMovable(@Suppress("UNUSED_PARAMETER") movable: Boolean) = this
    fun setRequestFocus(@Suppress("UNUSED_PARAMETER") requestFocus: Boolean) = this

    fun createPopup(): JBPopup = JBPopup(content, title, focus)
}

open class JBPopupFactory protected constructor() {
    fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T> = IPopupChooserBuilder(list)

    fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?) =
        ComponentPopupBuilder(content, preferableFocusComponent)

    companion object {
        private val instance = JBPopupFactory()
        @JvmStatic fun getInstance(): JBPopupFactory = instance
    }
}
