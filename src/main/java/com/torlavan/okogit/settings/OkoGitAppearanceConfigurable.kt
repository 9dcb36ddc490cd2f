/*
 * Settings page for how OkoGit draws repository status, commit files and the graph, and for named
 * themes that bundle those choices. createComponent builds one control per color key, glyph key
 * and graph-density value, then calls reset to load them from OkoGitSettings. isModified and apply
 * turn the controls into sparse maps: only values that differ from the RepoStatusUi defaults are
 * stored, and stored colors this panel does not own are kept. Saved themes go through ThemeStore;
 * loading one fills the controls and may also write group settings straight away. After a write
 * that changes something, the project's repository-mapping topic is published.
 */
package com.torlavan.okogit.settings

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ColorPanel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.torlavan.okogit.toolwindow.RepoStatusUi
import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * Ajustes de apariencia de OkoGit: colores, glifos (emoji de estado y caret de rol),
 * densidad del grafo y temas con nombre.
 * Se guardan en OkoGitSettings.appearance{Colors,Glyphs,Ints}.
 */
class OkoGitAppearanceConfigurable(private val project: Project) : Configurable {

    /** Grupos de colores: título de sección y pares (clave, etiqueta). */
    private val COLOR_GROUPS: List<Pair<String, List<Pair<String, String>>>> = listOf(
        "Estado del repositorio" to listOf(
            "synced" to "Sincronizado (verde)",
            "ahead" to "Adelantado ↑ (azul)",
            "behind" to "Atrasado ↓ (ámbar)",
            "noUpstream" to "Sin remoto (amarillo)",
            "detached" to "Detached de riesgo (rojo)",
            "pinned" to "Fijado: detached deliberado (violeta)",
            "staleRemote" to "Sin info de origin (pizarra)",
            "plain" to "Neutro",
        ),
        "Lengüetas fijas" to listOf(
            "tabTodos" to "Lengüeta TODOS",
            "tabEstado" to "Lengüeta Estado",
            "tabVersiones" to "Lengüeta Versiones",
        ),
        "Archivos del commit" to listOf(
            "fileNew" to "Archivo nuevo (verde)",
            "fileModified" to "Archivo modificado (azul)",
            "fileDeleted" to "Archivo eliminado (rojo)",
        ),
        "Grafo: carriles y etiquetas" to listOf(
            "lane.main" to "Rama publicada: main/master (canal 1)",
            "lane.develop" to "Integración: develop (canal 2)",
            "lane.feature" to "Uso feature/… (canal 3)",
            "lane.hotfix" to "Uso hotfix/… (canal 4)",
            "lane.tag" to "Commit etiquetado / versión (canal 5)",
            "chipHead" to "Etiqueta HEAD (destaca: dónde estás)",
        ),
    )

    /** Emoji de estado + caret de rol, ambos personalizables (glifo editable). */
    private val GLYPH_GROUPS: List<Pair<String, List<Pair<String, String>>>> = listOf(
        "Emoji de estado" to listOf(
            "dot.synced" to "Emoji sincronizado",
            "dot.ahead" to "Emoji adelantado",
            "dot.behind" to "Emoji atrasado",
            "dot.noUpstream" to "Emoji sin remoto",
            "dot.detached" to "Emoji detached de riesgo",
            "dot.pinned" to "Emoji fijado",
            "dot.staleRemote" to "Emoji sin info de origin",
            "dot.plain" to "Emoji neutro",
        ),
        "Caret de rol" to listOf(
            "caret.super" to "Caret superproyecto",
            "caret.leader" to "Caret líder",
            "caret.child" to "Caret hijo",
            "caret.independent" to "Caret independiente",
        ),
    )

    /**
     * Flattened (key, label) pairs of all color groups; only the keys are used, to build
     * ownedColorKeys.
     */
    private val COLOR_KEYS = COLOR_GROUPS.flatMap { it.second }
    private val GLYPH_KEYS = GLYPH_GROUPS.flatMap { it.second }

    /**
     * Filled by createComponent in COLOR_GROUPS order and read by reset, isModified, apply and the
     * theme actions, so those see no controls until the component exists.
     */
    private val colorControls = LinkedHashMap<String, ColorPanel>()
    private val glyphControls = LinkedHashMap<String, JBTextField>()
    /** Ids de color que posee este panel; el resto de colores guardados se preserva. */
    private val ownedColorKeys = COLOR_KEYS.map { it.first }.toSet()

    /** Distribución de la pestaña de repo. Persiste en wideLayout. */
    private val distributionCombo = JComboBox(arrayOf("Compacta", "Amplia"))

    /** Densidad del grafo (px por carril/fila). Persistentes en appearanceInts. */
    private val laneWidthSpinner = JSpinner(SpinnerNumberModel(RepoStatusUi.DEFAULT_GRAPH_LANE_WIDTH, 8, 40, 1))
    /**
     * Both spinner ranges (8–40 and 14–48) are repeated as literals in loadTheme's coerceIn calls;
     * change them together.
     */
    private val rowHeightSpinner = JSpinner(SpinnerNumberModel(RepoStatusUi.DEFAULT_GRAPH_ROW_HEIGHT, 14, 48, 1))

    /**
     * Palette offered by the ▾ button for every key not starting with "caret."; the text field
     * still takes any typed text.
     */
    private val DOT_CANDIDATES = arrayOf("🟢", "🟡", "🟠", "🔴", "🔵", "🟣", "🟤", "⚫", "⚪", "🟩", "🟨", "🟧", "🟥", "🟦", "●", "○", "◆", "■", "▲", "✔", "✖")
    private val CARET_CANDIDATES = arrayOf("", "⌂", "★", "☆", "↳", "▸", "▾", "»", "›", "●", "◆", "■", "▪", "•", "○", "⬢", "⌘")

    /**
     * Raw field text with no trimming, so a typed space is kept as a glyph and compared against
     * defaultGlyph as is.
     */
    private fun glyphOf(tf: JBTextField): String = tf.text

    /**
     * The popup only writes the chosen entry into the field; settings change only when the page is
     * applied.
     */
    private fun chooseGlyph(tf: JBTextField, candidates: Array<String>) {
        val popup = JBPopupFactory.getInstance()
            .createPopupChooserBuilder(candidates.toMutableList())
            .setTitle("Elegir glifo")
            .setItemChosenCallback { chosen -> tf.text = chosen }
            .createPopup()
        popup.showUnderneathOf(tf)
    }

    override fun getDisplayName(): String = "Apariencia"

    /**
     * Order matters: all controls are added to the maps while building, and reset() runs last so
     * every control starts from the stored settings.
     */
    override fun createComponent(): JComponent {
        val root = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

        root.add(JBLabel("Apariencia").apply { font = font.deriveFont(Font.BOLD) })
        root.add(JBLabel("Color y emoji/caret de cada opción. Lo personalizado manda y persiste entre actualizaciones.").apply {
            border = BorderFactory.createEmptyBorder(0, 0, 2, 0)
        })

        // LEFT_ALIGNMENT keeps rows flush left inside the vertical BoxLayout, which would
        // otherwise center them.
        val distRow = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { alignmentX = Component.LEFT_ALIGNMENT; isOpaque = false }
        distRow.add(JBLabel("Distribución de la pestaña de repo:  "))
        distributionCombo.toolTipText = "Compacta = vertical (grafo arriba, detalle abajo). " +
            "Amplia = 4 columnas (info local · grafo · commit · ficheros), para pantallas anchas."
        distRow.add(distributionCombo)
        root.add(distRow)
        root.add(JBLabel(" "))

        // Each entry gets a fresh ColorPanel registered under its key; if the same key appeared
        // twice, only the last panel would stay in colorControls.
        for ((header, entries) in COLOR_GROUPS) {
            root.add(sectionSeparator(header))
            for ((key, label) in entries) {
                val cp = ColorPanel().also { colorControls[key] = it }
                root.add(colorRow(cp, label, key))
            }
        }

        root.add(sectionSeparator("Densidad del grafo"))
        val densityRow = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { alignmentX = Component.LEFT_ALIGNMENT; isOpaque = false }
        laneWidthSpinner.toolTipText = "Ancho en píxeles de cada carril del grafo."
        densityRow.add(laneWidthSpinner)
        densityRow.add(JBLabel("  Ancho de carril (px)      "))
        rowHeightSpinner.toolTipText = "Alto en píxeles de cada fila del grafo."
        densityRow.add(rowHeightSpinner)
        densityRow.add(JBLabel("  Alto de fila (px)"))
        root.add(densityRow)

        for ((header, entries) in GLYPH_GROUPS) {
            root.add(sectionSeparator(header))
            for ((key, label) in entries) {
                // The palette depends on the key prefix, e.g. "caret.leader" gets CARET_CANDIDATES
                // and "dot.ahead" gets DOT_CANDIDATES.
                val candidates = if (key.startsWith("caret.")) CARET_CANDIDATES else DOT_CANDIDATES
                val tf = JBTextField(4).also { glyphControls[key] = it }
                val row = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { alignmentX = Component.LEFT_ALIGNMENT; isOpaque = false }
                row.add(tf)
                val btn = JButton("▾").apply {
                    toolTipText = "Elegir glifo de la paleta"
                    addActionListener { chooseGlyph(tf, candidates) }
                }
                row.add(btn)
                row.add(JBLabel("  $label"))
                root.add(row)
            }
        }

        // Only the first button has a tooltip; the theme buttons open their own dialogs or popups
        // and act without Apply.
        val resetRow = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply { alignmentX = Component.LEFT_ALIGNMENT; isOpaque = false }
        val resetBtn = JButton("Restablecer apariencia por defecto").apply {
            toolTipText = "Vuelve a los colores y glifos que fija el plugin."
            addActionListener { resetAppearanceToDefaults() }
        }
        resetRow.add(resetBtn)
        resetRow.add(JButton("Guardar como tema…").apply { addActionListener { saveTheme() } })
        resetRow.add(JButton("Cargar tema…").apply { addActionListener { loadTheme() } })
        resetRow.add(JButton("Borrar tema…").apply { addActionListener { deleteTheme() } })
        resetRow.add(JButton("Ámbito del tema…").apply {
            toolTipText = "Cambia un tema entre compartido (viaja por git) y solo local."
            addActionListener { changeThemeScope() }
        })
        root.add(resetRow)

        reset()
        return JBScrollPane(root)
    }

    /**
     * Compares the sparse maps the controls would produce with what is stored, so picking a
     * default color again counts as no change once its override is gone.
     */
    override fun isModified(): Boolean {
        val s = OkoGitSettings.getInstance()
        return mergedColors() != s.appearanceColors ||
                currentGlyphOverrides() != s.appearanceGlyphs ||
                mergedInts() != s.appearanceInts ||
                (distributionCombo.selectedItem == "Amplia") != s.wideLayout
    }

    /**
     * All four values are written even when nothing changed; the comparison only decides whether
     * listeners are notified.
     */
    override fun apply() {
        val s = OkoGitSettings.getInstance()
        val newColors = mergedColors()
        val newGlyphs = currentGlyphOverrides()
        val newInts = mergedInts()
        val newWide = distributionCombo.selectedItem == "Amplia"
        val changed = newColors != s.appearanceColors || newGlyphs != s.appearanceGlyphs ||
            newInts != s.appearanceInts || newWide != s.wideLayout
        s.appearanceColors = newColors
        s.appearanceGlyphs = newGlyphs
        s.appearanceInts = newInts
        s.wideLayout = newWide
        // Publishing the repository-mapping topic makes views that listen for it rebuild with the
        // new appearance.
        if (changed) project.messageBus
            .syncPublisher(VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED).mappingChanged()
    }

    /**
     * Missing stored entries fall back to RepoStatusUi defaults, which is why the stored maps can
     * stay sparse.
     */
    override fun reset() {
        val s = OkoGitSettings.getInstance()
        for ((key, cp) in colorControls) {
            // A stored hex string goes through RepoStatusUi.parseColor; if that gives null, the
            // default color is used.
            cp.selectedColor = s.appearanceColors[key]?.let { RepoStatusUi.parseColor(it) }
                ?: RepoStatusUi.defaultColor(key)
        }
        for ((key, tf) in glyphControls) {
            tf.text = s.appearanceGlyphs[key] ?: RepoStatusUi.defaultGlyph(key)
        }
        laneWidthSpinner.value = s.appearanceInts["graph.laneWidth"] ?: RepoStatusUi.DEFAULT_GRAPH_LANE_WIDTH
        rowHeightSpinner.value = s.appearanceInts["graph.rowHeight"] ?: RepoStatusUi.DEFAULT_GRAPH_ROW_HEIGHT
        distributionCombo.selectedItem = if (s.wideLayout) "Amplia" else "Compacta"
    }

    /**
     * Keeps only the RGB bits and drops alpha, e.g. Color(0x80, 0x40, 0x20) becomes "804020";
     * colors that differ only in alpha compare equal.
     */
    private fun colorHex(c: Color): String = "%06X".format(c.rgb and 0xFFFFFF)

    /** Fila de color con un botón que vuelve ese color a su valor por defecto. */
    private fun colorRow(cp: ColorPanel, label: String, key: String): JComponent {
        val row = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { alignmentX = Component.LEFT_ALIGNMENT; isOpaque = false }
        row.add(cp)
        row.add(JButton("↺").apply {
            toolTipText = "Borrar (volver al color por defecto)"
            // Only the control changes; the stored value is updated on Apply, where a color equal
            // to the default is dropped from the map.
            addActionListener { cp.selectedColor = RepoStatusUi.defaultColor(key) }
        })
        row.add(JBLabel("  $label"))
        return row
    }

    /** Solo los colores que difieren del por defecto. */
    private fun statusColorOverrides(): Map<String, String> {
        // A panel with no selected color is skipped, so on the next reset that key shows its
        // default again.
        val m = LinkedHashMap<String, String>()
        for ((key, cp) in colorControls) {
            val picked = cp.selectedColor ?: continue
            val hex = colorHex(picked)
            // Comparison is on hex strings, so a color is stored only when its RGB differs from
            // the default's.
            if (hex != colorHex(RepoStatusUi.defaultColor(key))) m[key] = hex
        }
        return m
    }

    /** Fusión: conserva los colores no poseídos por este panel + los overrides de este panel. */
    private fun mergedColors(): Map<String, String> {
        val existing = OkoGitSettings.getInstance().appearanceColors
        // Stored keys outside ownedColorKeys (such as group colors set elsewhere) pass through
        // untouched; owned keys come only from the current overrides, so an owned key reset to
        // default disappears from the map.
        return existing.filterKeys { it !in ownedColorKeys } + statusColorOverrides()
    }

    /** Enteros de apariencia guardados, con la densidad del grafo tomada de los spinners. */
    private fun mergedInts(): Map<String, Int> {
        // Starts from the stored map so other appearance ints survive and only the two density
        // keys are rewritten.
        val m = OkoGitSettings.getInstance().appearanceInts.toMutableMap()
        sparseInt(m, "graph.laneWidth", laneWidthSpinner.value as Int, RepoStatusUi.DEFAULT_GRAPH_LANE_WIDTH)
        sparseInt(m, "graph.rowHeight", rowHeightSpinner.value as Int, RepoStatusUi.DEFAULT_GRAPH_ROW_HEIGHT)
        return m
    }

    /** Guarda `value` si difiere de `default` (dispersión: ausente = usa el por defecto). */
    private fun sparseInt(m: MutableMap<String, Int>, key: String, value: Int, default: Int) {
        // For example a lane width equal to DEFAULT_GRAPH_LANE_WIDTH removes "graph.laneWidth",
        // and reset then reads the default back.
        if (value == default) m.remove(key) else m[key] = value
    }

    /** Solo glifos que difieren del por defecto. */
    private fun currentGlyphOverrides(): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        for ((key, tf) in glyphControls) {
            val v = glyphOf(tf)
            // Overrides compared as exact strings; a field left equal to its default is not
            // stored.
            if (v != RepoStatusUi.defaultGlyph(key)) m[key] = v
        }
        return m
    }

    /** Devuelve colores, glifos y densidad del grafo a los valores por defecto del plugin. */
    private fun resetAppearanceToDefaults() {
        // Only the controls change: the distribution combo and the stored settings are untouched
        // until Apply.
        for ((key, cp) in colorControls) cp.selectedColor = RepoStatusUi.defaultColor(key)
        for ((key, tf) in glyphControls) tf.text = RepoStatusUi.defaultGlyph(key)
        laneWidthSpinner.value = RepoStatusUi.DEFAULT_GRAPH_LANE_WIDTH
        rowHeightSpinner.value = RepoStatusUi.DEFAULT_GRAPH_ROW_HEIGHT
    }

    // ── Temas de apariencia con nombre, con ámbito (compartido por git / local) ──

    private fun saveTheme() {
        // Existing names fill the editable list so choosing one reuses that name; the first name
        // is preselected, or an empty field when there are none.
        val existing = ThemeStore.all(project).map { it.name }.toTypedArray()
        val name = Messages.showEditableChooseDialog(
            "Nombre del tema (elige uno existente para sobrescribir, o escribe uno nuevo):",
            "Guardar apariencia como tema", null, existing, existing.firstOrNull() ?: "", null
        )?.trim()
        // A cancelled dialog returns null and a blank name trims to empty; both abort without
        // saving.
        if (name.isNullOrEmpty()) return

        val choice = Messages.showYesNoCancelDialog(
            project,
            "¿Dónde guardas «$name»?\n\n" +
                "• Compartido: viaja con el proyecto (.idea/okogit.xml, versiónalo con git add -f).\n" +
                "• Solo local: se queda en esta máquina.",
            "Ámbito del tema", "Compartido", "Solo local", "Cancelar", Messages.getQuestionIcon()
        )
        // Yes means shared and No means local; only Cancel aborts here.
        if (choice == Messages.CANCEL) return

        val s = OkoGitSettings.getInstance()
        val theme = AppearanceTheme().apply {
            this.name = name
            shared = (choice == Messages.YES)
            // Colors come from mergedColors, so the theme also carries stored colors this panel
            // does not own, such as group colors.
            colors = mergedColors().map { (k, hex) -> AppearancePref().apply { id = k; text = hex } }.toMutableList()
            // Unlike Apply, every glyph is saved, defaults included, each passed through
            // OkoGitSettings.encodeGlyph.
            glyphs = glyphControls.map { (k, tf) -> AppearancePref().apply { id = k; text = OkoGitSettings.encodeGlyph(glyphOf(tf)) } }.toMutableList()
            // Enteros de apariencia (incl. densidad del grafo) + grosor, radio y separación del grupo.
            ints = (mergedInts() + mapOf(
                "groupBorderThickness" to s.groupBorderThickness,
                "groupBorderRadius" to s.groupBorderRadius,
                "groupHgap" to s.groupHgap,
            )).map { (k, v) -> AppearancePref().apply { id = k; text = v.toString() } }.toMutableList()
        }
        // Whether an existing theme with the same name is replaced depends on ThemeStore.put.
        ThemeStore.put(project, theme)
    }

    private fun loadTheme() {
        val themes = ThemeStore.all(project)
        if (themes.isEmpty()) { Messages.showInfoMessage(project, "No hay temas guardados.", "Cargar tema"); return }
        pickTheme("Cargar tema", themes) { t ->
            val cMap = t.colors.filterIsInstance<AppearancePref>().associate { it.id to it.text }
            // Glyph text is decoded with the counterpart of encodeGlyph used when saving.
            val gMap = t.glyphs.filterIsInstance<AppearancePref>().associate { it.id to OkoGitSettings.decodeGlyph(it.text) }
            // Entries whose text is not an integer are dropped instead of failing the load.
            val iMap = t.ints.filterIsInstance<AppearancePref>().mapNotNull { p -> p.text.toIntOrNull()?.let { p.id to it } }.toMap()
            for ((k, cp) in colorControls) {
                // Keys the theme lacks go back to their defaults, so a theme fully sets every
                // color control.
                cp.selectedColor = cMap[k]?.let { RepoStatusUi.parseColor(it) } ?: RepoStatusUi.defaultColor(k)
            }
            for ((k, tf) in glyphControls) tf.text = gMap[k] ?: RepoStatusUi.defaultGlyph(k)
            // Densidad del grafo a los spinners, acotada a sus rangos.
            iMap["graph.laneWidth"]?.let { laneWidthSpinner.value = it.coerceIn(8, 40) }
            iMap["graph.rowHeight"]?.let { rowHeightSpinner.value = it.coerceIn(14, 48) }
            // Colores/enteros de GRUPO del tema → preferencias del plugin (aplican al instante + persisten).
            // Solo si el tema trae preferencias de grupo o enteros.
            val themeHasGroup = iMap.isNotEmpty() || cMap.keys.any { it.startsWith("group") }
            if (themeHasGroup) {
                val s = OkoGitSettings.getInstance()
                // Owned colors are taken from the stored settings, not from the controls just
                // loaded, and theme colors not starting with "group" are not stored here; the
                // controls still need Apply.
                s.appearanceColors = s.appearanceColors.filterKeys { it in ownedColorKeys } +
                    cMap.filterKeys { it.startsWith("group") }
                val reserved = setOf("groupBorderThickness", "groupBorderRadius", "groupHgap")
                // Replaces the whole int map, so stored ints absent from the theme are dropped;
                // the three reserved keys go to their own settings instead.
                s.appearanceInts = iMap.filterKeys { it !in reserved }
                iMap["groupBorderThickness"]?.let { s.groupBorderThickness = it }
                iMap["groupBorderRadius"]?.let { s.groupBorderRadius = it }
                iMap["groupHgap"]?.let { s.groupHgap = it }
                project.messageBus
                    .syncPublisher(VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED).mappingChanged()
            }
        }
    }

    private fun deleteTheme() {
        val themes = ThemeStore.all(project)
        if (themes.isEmpty()) { Messages.showInfoMessage(project, "No hay temas guardados.", "Borrar tema"); return }
        // The chosen theme is removed by name only.
        pickTheme("Borrar tema", themes) { ThemeStore.remove(project, it.name) }
    }

    /** Alterna el ámbito (compartido ⇄ local) de un tema existente. */
    private fun changeThemeScope() {
        val themes = ThemeStore.all(project)
        if (themes.isEmpty()) { Messages.showInfoMessage(project, "No hay temas guardados.", "Ámbito del tema"); return }
        // The theme object from ThemeStore.all is changed in place and stored again with
        // ThemeStore.put.
        pickTheme("Cambiar ámbito (compartido ⇄ local)", themes) { t ->
            t.shared = !t.shared
            ThemeStore.put(project, t)
        }
    }

    private fun pickTheme(title: String, themes: List<AppearanceTheme>, onChosen: (AppearanceTheme) -> Unit) {
        // The label joins name and scope; if two themes share both, associateBy keeps the last one
        // and the other cannot be chosen.
        val byLabel = themes.associateBy { "${it.name}  ·  ${if (it.shared) "compartido" else "local"}" }
        JBPopupFactory.getInstance().createPopupChooserBuilder(byLabel.keys.toMutableList())
            .setTitle(title)
            .setItemChosenCallback { chosen -> byLabel[chosen]?.let(onChosen) }
            .createPopup()
            .showInFocusCenter()
    }
}
