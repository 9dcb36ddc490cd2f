/*
 * Shows the shared-configuration sync state as a flat toolbar button. It reads "? config" until
 * update maps a ConfigSyncState to a symbol and a colour. A click on the button, or running it as
 * an action, calls onClick.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.torlavan.okogit.git.ConfigSyncState
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent

/**
 * Indicador del estado de la configuración compartida (.idea/okogit.xml y el vault) a la izquierda
 * del título. Hasta el primer [update] se ve como desconocido; un clic ejecuta [onClick].
 */
class ConfigStatusAction(private val onClick: () -> Unit) : AnAction(), CustomComponentAction {

    private val button = JButton("? config").apply {
        isBorderPainted = false; isContentAreaFilled = false
        border = BorderFactory.createEmptyBorder(0, 6, 0, 6)
        foreground = RepoStatusUi.plain
        toolTipText = "Configuración OkoGit: comprobando…"
        addActionListener { onClick() }
    }

    fun update(state: ConfigSyncState) {
        val (text, color) = when (state) {
            ConfigSyncState.IN_SYNC -> "✓ al día" to RepoStatusUi.synced
            ConfigSyncState.UNSENT -> "⬆ sin enviar" to RepoStatusUi.ahead
            ConfigSyncState.INCOMING -> "⬇ nueva en remoto" to RepoStatusUi.behind
            ConfigSyncState.DIVERGED -> "⚠ divergente" to RepoStatusUi.detached
            ConfigSyncState.UNKNOWN -> "? desconocido" to RepoStatusUi.plain
        }
        // From "✓ al día" the button shows "config ✓" and the tooltip gets "al día": the symbol is
        // whatever comes before the first space.
        button.text = "config ${text.substringBefore(' ')}"
        button.foreground = color
        button.toolTipText = "Configuración OkoGit: ${text.substringAfter(' ')} (clic: pestaña Estado)"
    }

    override fun actionPerformed(e: AnActionEvent) = onClick()

    /**
     * Returns the same button every time, so update changes whatever the toolbar is showing.
     */
    override fun createCustomComponent(presentation: Presentation, place: String): JComponent = button
}
