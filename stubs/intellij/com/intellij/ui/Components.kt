// Stand-in for the IntelliJ Platform API (not the IDE's code): small Swing helpers — double-click
// listener, check-box list, list model, colour picker, int spinner, splitter, borders, separators.
package com.intellij.ui

import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractListModel
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JColorChooser
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.JSpinner
import javax.swing.JSplitPane
import javax.swing.ListCellRenderer
import javax.swing.SpinnerNumberModel
import javax.swing.border.LineBorder
import javax.swing.plaf.basic.BasicSplitPaneUI

/** Calls [onDoubleClick] on a left double-click of the component it is installed on. */
abstract class DoubleClickListener : MouseAdapter() {
    protected abstract fun onDoubleClick(event: MouseEvent): Boolean

    fun installOn(c: Component) = c.addMouseListener(this)

    override fun mouseClicked(e: MouseEvent) {
        if (e.button == MouseEvent.BUTTON1 && e.clickCount == 2 && onDoubleClick(e)) e.consume()
    }
}

/** A list of check boxes, each standing for an item; a click or Space toggles it. */
open class CheckBoxList<T> private constructor(private val boxes: DefaultListModel<JCheckBox>) : JBList<JCheckBox>(boxes) {
    private val byItem = LinkedHashMap<T, JCheckBox>()

    constructor() : this(DefaultListModel())

    init {
        cellRenderer = ListCellRenderer { list, box, _, selected, _ ->
            box.apply {
                background = if (selected && list.isEnabled) list.selectionBackground else list.background
                foreground = if (selected && list.isEnabled) list.selectionForeground else list.foreground
                isEnabled = list.isEnabled
                font = list.font
            }
        }
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                val i = locationToIndex(e.point)
                if (i >= 0 && getCellBounds(i, i)?.contains(e.point) == true) toggle(i)
            }
        })
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_SPACE) selectedIndices.forEach { toggle(it) }
            }
        })
    }

    private fun toggle(i: Int) {
        if (!isEnabled) return
        boxes[i].isSelected = !boxes[i].isSelected
        repaint(getCellBounds(i, i))
    }

    fun addItem(item: T, text: String, selected: Boolean) {
        val box = JCheckBox(text, selected).apply { isOpaque = true }
        byItem[item] = box
        boxes.addElement(box)
    }

    fun isItemSelected(item: T): Boolean = byItem[item]?.isSelected == true
}

/** A list model over a mutable list of items. */
open class CollectionListModel<T> : AbstractListModel<T>() {
    private val list = ArrayList<T>()

    override fun getSize() = list.size
    override fun getElementAt(index: Int): T = list[index]

    val items: List<T> get() = ArrayList(list)

    fun add(element: T) {
        list += element
        fireIntervalAdded(this, list.size - 1, list.size - 1)
    }

    fun setElementAt(item: T, index: Int) {
        list[index] = item
        fireContentsChanged(this, index, index)
    }

    fun remove(index: Int) {
        list.removeAt(index)
        fireIntervalRemoved(this, index, index)
    }

    fun replaceAll(elements: List<T>) {
        val old = list.size
        list.clear()
        if (old > 0) fireIntervalRemoved(this, 0, old - 1)
        list.addAll(elements)
        if (list.isNotEmpty()) fireIntervalAdded(this, 0, list.size - 1)
    }
}

/** A swatch button that opens a colour chooser; [selectedColor] is null when nothing is chosen. */
class ColorPanel : JButton() {
    var selectedColor: Color? = null
        set(value) { field = value; repaint() }

    init {
        icon = object : Icon {
            override fun getIconWidth() = 28
            override fun getIconHeight() = 14
            override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
                val color = selectedColor
                if (color != null) { g.color = color; g.fillRect(x, y, 28, 14) }
                g.color = Color.GRAY
                g.drawRect(x, y, 27, 13)
                if (color == null) g.drawLine(x, y + 13, x + 27, y)
            }
        }
        addActionListener {
            JColorChooser.showDialog(this, "Elegir color", selectedColor)?.let { selectedColor = it }
        }
    }
}

/** A spinner over whole numbers between min and max. */
class JBIntSpinner(value: Int, min: Int, max: Int) : JSpinner(SpinnerNumberModel(value, min, max, 1)) {
    var number: Int
        get() = (value as Number).toInt()
        set(v) { value = v }
}

/**
 * Two components split by a divider; [proportion] is the share of the first one. As in the IDE,
 * the children's minimum sizes are ignored, the proportion holds when the splitter is resized,
 * and only a drag of the divider by the user fires the "proportion" property.
 */
open class JBSplitter(vertical: Boolean, proportion: Float) : JPanel(BorderLayout()) {
    private val split = JSplitPane(if (vertical) JSplitPane.VERTICAL_SPLIT else JSplitPane.HORIZONTAL_SPLIT)
    private var value = proportion

    var firstComponent: JComponent? = null
        set(c) { field = c; if (split.orientation == JSplitPane.VERTICAL_SPLIT) split.topComponent = holder(c) else split.leftComponent = holder(c) }
    var secondComponent: JComponent? = null
        set(c) { field = c; if (split.orientation == JSplitPane.VERTICAL_SPLIT) split.bottomComponent = holder(c) else split.rightComponent = holder(c) }

    var proportion: Float
        get() = value
        set(p) {
            val old = value
            value = p
            apply()
            if (old != p) firePropertyChange("proportion", old, p)
        }

    init {
        split.border = null
        split.isContinuousLayout = true
        add(split, BorderLayout.CENTER)
        split.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) = apply()
        })
        (split.ui as? BasicSplitPaneUI)?.divider?.addMouseListener(object : MouseAdapter() {
            private var pressedAt = -1
            override fun mousePressed(e: MouseEvent) { pressedAt = split.dividerLocation }
            override fun mouseReleased(e: MouseEvent) {
                val total = extent() - split.dividerSize
                if (total > 0 && split.dividerLocation != pressedAt) this@JBSplitter.proportion = (split.dividerLocation.toFloat() / total).coerceIn(0f, 1f)
            }
        })
    }

    /** A child's holder has no minimum size, so the divider goes wherever it is dragged. */
    private fun holder(c: JComponent?) = c?.let { JPanel(BorderLayout()).apply { add(it); minimumSize = Dimension(0, 0) } }

    private fun extent() = if (split.orientation == JSplitPane.VERTICAL_SPLIT) split.height else split.width

    private fun apply() {
        split.resizeWeight = value.toDouble()
        if (extent() > 0) split.setDividerLocation(value.toDouble())
    }
}

/** A line border with rounded corners of the given arc and thickness. */
class RoundedLineBorder(color: Color, private val arcSize: Int, thickness: Int) : LineBorder(color, thickness, true) {
    override fun paintBorder(c: Component?, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
        if (thickness <= 0) return
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = lineColor
            g2.stroke = BasicStroke(thickness.toFloat())
            val h = thickness / 2f
            g2.draw(java.awt.geom.RoundRectangle2D.Float(x + h, y + h, width - thickness.toFloat(), height - thickness.toFloat(),
                arcSize.toFloat(), arcSize.toFloat()))
        } finally {
            g2.dispose()
        }
    }
}

object ScrollPaneFactory {
    @JvmStatic fun createScrollPane(view: Component?): JScrollPane = JBScrollPane(view)
}

/** A title followed by a horizontal line filling the rest of the row. */
class TitledSeparator(text: String) : JPanel(GridBagLayout()) {
    init {
        val label = JLabel(text).apply { font = font.deriveFont(java.awt.Font.BOLD) }
        val c = GridBagConstraints().apply { gridy = 0; anchor = GridBagConstraints.WEST; insets = Insets(6, 0, 4, 6) }
        add(label, c)
        add(JSeparator(), c.apply { gridx = 1; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL; insets = Insets(6, 0, 4, 0) })
    }
}
