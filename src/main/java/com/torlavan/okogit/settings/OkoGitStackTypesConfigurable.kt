/*
 * Builds a read-only settings page that lists every stack kind from StackKindRegistry as a
 * bordered card inside a scroll pane. createComponent adds a bold title and an intro line, then
 * calls kindCard once per registry entry, in the order all() returns them. Each card shows the
 * kind's name and id, plus its optional description, accesses, update support, permissions and
 * default excludes. Nothing on the page is editable, so isModified always returns false and apply
 * and reset do nothing.
 */
package com.torlavan.okogit.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.torlavan.okogit.stacks.StackKind
import com.torlavan.okogit.stacks.StackKindRegistry
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Read-only catalog page: which technologies can be compared —and which can
 * also be updated— and how each one works. The entries come from
 * [StackKindRegistry].
 */
class OkoGitStackTypesConfigurable(@Suppress("UNUSED_PARAMETER") project: Project) : Configurable {
    override fun getDisplayName() = "Tipos de stack"

    override fun createComponent(): JComponent {
        // Gaps go through JBUI.scale so the spacing grows with the IDE's HiDPI scale factor.
        val panel = JPanel(VerticalLayout(JBUI.scale(6)))
        panel.add(JBLabel("Tipos de stack disponibles").also { it.font = it.font.deriveFont(Font.BOLD) })
        panel.add(JBLabel("Catálogo de tecnologías que la lengüeta «Versiones» sabe comparar (y algunas, actualizar).").apply {
            border = BorderFactory.createEmptyBorder(0, 0, 6, 0)
        })
        for (kind in StackKindRegistry.all()) {
            panel.add(kindCard(kind))
        }
        // Replaces the scroll pane's default border with an empty one.
        return ScrollPaneFactory.createScrollPane(panel).apply { border = JBUI.Borders.empty() }
    }

    private fun kindCard(kind: StackKind): JComponent {
        val card = JPanel(VerticalLayout(JBUI.scale(2))).apply {
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(JBColor.border()),
                JBUI.Borders.empty(6)
            )
        }
        card.add(JBLabel("${kind.displayName}  (${kind.id})").also { it.font = it.font.deriveFont(Font.BOLD) })
        // The description is wrapped as HTML in a 560px-wide div so long text wraps instead of
        // widening the card. A null description adds no line.
        kind.howItWorks?.let { body ->
            card.add(JBLabel("<html><div style='width:560px'>$body</div></html>").apply {
                border = BorderFactory.createEmptyBorder(2, 0, 4, 0)
            })
        }
        card.add(JBLabel("Accesos: " + kind.accesses.joinToString(" · ") { it.label }))
        // A null updateMethodLabel means the kind can only be compared. Otherwise the label is
        // shown after "sí —".
        card.add(
            JBLabel(
                kind.updateMethodLabel?.let { "Actualización: sí — $it" }
                    ?: "Actualización: no (solo comparación)"
            )
        )
        kind.requiredPermissions?.let { perms ->
            card.add(JBLabel("Permisos requeridos: $perms"))
        }
        // The line is omitted when the list is empty. Excludes [a, b] render as "a, b".
        if (kind.defaultExcludes.isNotEmpty()) {
            card.add(
                JBLabel("Exclusiones al desplegar (por defecto): ${kind.defaultExcludes.joinToString(", ")}").apply {
                    toolTipText = "Se pueden ajustar por stack en «Este proyecto» → editar stack."
                }
            )
        }
        return card
    }

    override fun isModified() = false
    override fun apply() = Unit
    override fun reset() = Unit
}
