/*
 * Builds the root "OkoGit" Settings page as a vertical list: an optional version label, an intro
 * line, then one link row per subpage. Each row's link calls openPage with that subpage's
 * Configurable class. openPage resolves the Settings dialog from the data context of the stored
 * root panel, so createComponent must run before any link is clicked. The page holds no editable
 * values, so the modification, apply and reset hooks do nothing.
 */
package com.torlavan.okogit.settings

import com.intellij.ide.DataManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Ítem raíz "OkoGit" en Settings: un índice ligero con acceso a las subpáginas.
 */
class OkoGitConfigurable(
    private val project: Project,
) : Configurable {

    /** panel raíz del índice; sirve como anclaje para abrir las subpáginas */
    private lateinit var root: JPanel

    override fun getDisplayName(): String = "OkoGit"

    /**
     * The order of the add calls sets the top-to-bottom order of the rows.
     */
    override fun createComponent(): JComponent {
        val p = JPanel()
        p.layout = BoxLayout(p, BoxLayout.Y_AXIS)

        // versión instalada del plugin
        PluginManagerCore.getPlugin(PluginId.getId("com.torlavan.okogit"))?.version?.let { v ->
            p.add(JBLabel("OkoGit v$v").apply {
                font = font.deriveFont(Font.BOLD)
                border = BorderFactory.createEmptyBorder(0, 0, 8, 0)
                // Every child uses alignmentX 0.0f because a Y_AXIS BoxLayout lines children up by
                // this value; mixed values would shift rows sideways.
                alignmentX = 0.0f
                toolTipText = "Versión de OkoGit instalada"
            })
        }

        // This label also uses alignmentX 0.0f, so it stays flush left with the version label and
        // the rows below.
        p.add(JBLabel("Configuración de OkoGit. Abre una subsección:").apply {
            border = BorderFactory.createEmptyBorder(0, 0, 6, 0)
            alignmentX = 0.0f
        })

        // Each row passes the Configurable class that its link opens.
        p.add(section(
            "Comportamiento", OkoGitBehaviorConfigurable::class.java,
            "ajustes generales y acciones/scripts del tool window.",
        ))
        p.add(section(
            "Apariencia", OkoGitAppearanceConfigurable::class.java,
            "colores de estado/lengüetas, emoji/caret y temas guardados.",
        ))
        p.add(section(
            "Apariencia Groupboxes", OkoGitGroupBoxesConfigurable::class.java,
            "estilo de los recuadros agrupadores (borde, fondo, grosor, radio, hgap).",
        ))
        p.add(section(
            "Este proyecto", OkoGitProjectConfigurable::class.java,
            "repos ignorados, grupos (líderes/miembros), stacks remotos y vault de secretos.",
        ))
        p.add(section(
            "Tipos de stack", OkoGitStackTypesConfigurable::class.java,
            "catálogo de tecnologías comparables/gestionables (accesos, actualización, exclusiones).",
        ))

        // Storing the panel in root lets openPage look up the data context. Before this
        // assignment, root is uninitialized and reading it throws.
        root = p
        return root
    }

    /** Fila con un hipervínculo que abre la subpágina indicada. */
    private fun section(name: String, clazz: Class<out Configurable>, desc: String): JComponent =
        JPanel().apply {
            // An X_AXIS layout keeps the bullet, link and description on one line.
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            isOpaque = false
            alignmentX = 0.0f
            border = BorderFactory.createEmptyBorder(1, 0, 1, 0)
            add(JBLabel("•  "))
            add(ActionLink(name) { openPage(clazz) })
            add(JBLabel("  —  $desc"))
        }

    /**
     * Navega a la subpágina [clazz] dentro del diálogo de Settings en curso (lo aporta
     * [Settings.KEY]); si no hay contexto de Settings disponible, abre el diálogo de
     * settings del proyecto en esa página.
     */
    private fun openPage(clazz: Class<out Configurable>) {
        // The data context comes from the component, so the Settings instance is found only while
        // this page is shown inside a Settings dialog.
        val settings = Settings.KEY.getData(DataManager.getInstance().getDataContext(root))
        val page = settings?.find(clazz)
        // Navigation stays in the open dialog only if Settings is present and also contains the
        // requested page. Otherwise it falls back to opening a new dialog.
        if (settings != null && page != null) {
            settings.select(page)
        } else {
            // This opens the project's Settings dialog directly on the requested Configurable
            // class.
            ShowSettingsUtil.getInstance().showSettingsDialog(project, clazz)
        }
    }

    /**
     * Always false, since there is nothing to save.
     */
    override fun isModified(): Boolean = false

    override fun apply() {}

    override fun reset() {}
}
