// Stand-in for the IntelliJ Platform API (not the IDE's code): how a tree row is shown: its plain
// text, or, once fragments were added, the coloured fragments in order (the host renders them).
package com.intellij.ide.projectView

import com.intellij.ui.SimpleTextAttributes

class PresentationData(var presentableText: String? = null) {
    class ColoredFragment(val text: String, val attributes: SimpleTextAttributes)

    private val fragments = ArrayList<ColoredFragment>()
    val coloredText: List<ColoredFragment> get() = fragments

    fun addText(text: String, attributes: SimpleTextAttributes) { fragments += ColoredFragment(text, attributes) }
}
