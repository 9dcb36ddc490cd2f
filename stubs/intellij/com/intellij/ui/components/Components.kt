// Stand-in for the IntelliJ Platform API (not the IDE's code): the JB* components, which here are
// their plain Swing counterparts, and a link-styled button.
package com.intellij.ui.components

import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.Cursor
import java.awt.event.ActionListener
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListModel

open class JBLabel @JvmOverloads constructor(text: String = "") : JLabel(text) {
    /** SMALL and MINI shrink the font; REGULAR and LARGE keep the default size. */
    var componentStyle: UIUtil.ComponentStyle = UIUtil.ComponentStyle.REGULAR
        set(style) {
            field = style
            val base = javax.swing.UIManager.getFont("Label.font") ?: font
            font = base.deriveFont(base.size2D + when (style) {
                UIUtil.ComponentStyle.LARGE -> 2f
                UIUtil.ComponentStyle.REGULAR -> 0f
                UIUtil.ComponentStyle.SMALL -> -2f
                UIUtil.ComponentStyle.MINI -> -4f
            })
        }
}

open class JBCheckBox @JvmOverloads constructor(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)

open class JBTextField : JTextField {
    constructor() : super()
    constructor(text: String?) : super(text)
    constructor(columns: Int) : super(columns)
}

open class JBPasswordField : JPasswordField()

open class JBTextArea : JTextArea {
    constructor() : super()
    constructor(rows: Int, columns: Int) : super(rows, columns)
    constructor(text: String?, rows: Int, columns: Int) : super(text, rows, columns)
}

open class JBScrollPane(view: Component?) : JScrollPane(view)

open class JBList<E>(model: ListModel<E>) : JList<E>(model)

/** A borderless button drawn as an underlined link; a click calls the listener. */
class ActionLink(text: String, listener: ActionListener) : JButton("<html><u>$text</u></html>") {
    init {
        isBorderPainted = false; isContentAreaFilled = false; isFocusPainted = false; isOpaque = false
        border = BorderFactory.createEmptyBorder()
        foreground = java.awt.Color(0x2F, 0x65, 0xCA)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addActionListener(listener)
    }
}
