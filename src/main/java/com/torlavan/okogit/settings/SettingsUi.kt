package com.torlavan.okogit.settings

import com.intellij.ui.TitledSeparator
import java.awt.Component
import java.awt.Dimension
import javax.swing.JComponent

/**
 * A left-aligned section header whose maximum height is clamped to its
 * preferred height, so a BoxLayout doesn't stretch it vertically.
 */
fun sectionSeparator(title: String): JComponent {
    val separator = TitledSeparator(title)
    separator.alignmentX = Component.LEFT_ALIGNMENT
    // Only the height is clamped, so the separator still spans the full row width.
    separator.maximumSize = Dimension(Int.MAX_VALUE, separator.preferredSize.height)
    return separator
}
