package com.torlavan.okogit.toolwindow

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.dvcs.repo.VcsRepositoryMappingListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.BorderFactory
import javax.swing.JPanel

/**
 * Recuadro con título de un grupo de controles. Borde, fondo y espaciado salen de
 * RepoStatusUi para la caja [key] (una de GROUP_BOXES) y se reaplican cuando la página
 * «Apariencia Groupboxes» publica su cambio.
 */
class GroupBox(project: Project, parent: Disposable, private val key: String, title: String) : JPanel() {

    private val flow = WrapLayout(FlowLayout.LEFT, 0, 2)

    init {
        layout = flow
        isOpaque = false
        // La etiqueta va siempre separada, con independencia del hgap.
        add(JBLabel(title).apply { font = font.deriveFont(Font.BOLD); border = BorderFactory.createEmptyBorder(0, 2, 0, 8) })
        restyle()
        project.messageBus.connect(parent).subscribe(VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED,
            VcsRepositoryMappingListener { ApplicationManager.getApplication().invokeLater { restyle() } })
    }

    private fun restyle() {
        flow.hgap = RepoStatusUi.groupHgapFor(key)
        border = BorderFactory.createCompoundBorder(RepoStatusUi.groupLineBorder(key), BorderFactory.createEmptyBorder(2, 6, 2, 6))
        revalidate(); repaint()
    }

    /** El fondo es translúcido: se pinta a mano, con las esquinas del borde. */
    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = RepoStatusUi.groupBackgroundColorFor(key)
        val arc = RepoStatusUi.groupBorderRadiusFor(key).coerceAtLeast(0)
        g2.fillRoundRect(0, 0, width, height, arc, arc)
        g2.dispose()
        super.paintComponent(g)
    }
}
