/*
 * Edits the look of the group boxes: a global style (border colour, background, thickness, corner
 * radius and hgap) plus optional per-box overrides for each entry of GROUP_BOXES. createComponent
 * builds the global rows and one card per box, then calls reset to load the stored values from
 * OkoGitSettings. isModified and apply rebuild the colour and int maps the same way. Keys that do
 * not belong to group boxes are copied from the settings, and group keys come from the UI, with
 * per-box keys only for boxes whose check box is ticked. apply stores everything and notifies the
 * project message bus only when something differs.
 */
package com.torlavan.okogit.settings

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.ui.ColorPanel
import com.intellij.ui.JBColor
import com.intellij.ui.JBIntSpinner
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.torlavan.okogit.toolwindow.RepoStatusUi.GROUP_BOXES
import com.torlavan.okogit.toolwindow.RepoStatusUi.defaultColor
import com.torlavan.okogit.toolwindow.RepoStatusUi.parseColor
import com.torlavan.okogit.toolwindow.WrapLayout
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Rectangle
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.Scrollable

class OkoGitGroupBoxesConfigurable(private val project: Project) : Configurable {

    /**
     * Global colours; a null background means no background override is stored.
     */
    private val gbBorderColor = ColorPanel()
    private val gbBackgroundColor = ColorPanel()
    /**
     * Thickness allows 0..8 and starts at 2, radius allows 0..40 and starts at 20, and hgap allows
     * 0..40 and starts at 0; BoxControls repeats these ranges.
     */
    private val groupBorderThicknessSpinner = JBIntSpinner(2, 0, 8)
    private val groupBorderRadiusSpinner = JBIntSpinner(20, 0, 40)
    private val groupHgapSpinner = JBIntSpinner(0, 0, 40)

    /** Controles por cuadro: opt-in a personalizarlo + sus valores efectivos (heredan del global). */
    private class BoxControls {
        // Ticking customize enables the other five controls through setBoxEnabled; while unticked,
        // their values are ignored when the maps are built.
        val customize = JBCheckBox()
        val border = ColorPanel()
        val background = ColorPanel()
        val thickness = JBIntSpinner(2, 0, 8)
        val radius = JBIntSpinner(20, 0, 40)
        val hgap = JBIntSpinner(0, 0, 40)
    }

    /**
     * Filled only by boxCard, so before createComponent runs, every loop over GROUP_BOXES skips
     * all boxes. Insertion order follows the label-sorted card order.
     */
    private val boxControls = LinkedHashMap<String, BoxControls>()

    /** Ancho fijo de cada tarjeta (px). */
    private val cardWidth = 320

    override fun getDisplayName(): String = "Apariencia Groupboxes"

    /**
     * Lays out the global rows on top, the cards in the centre and the reset button at the bottom,
     * all inside a vertically scrolling pane.
     */
    override fun createComponent(): JComponent {
        val panel =
            JPanel(
                VerticalLayout(
                    JBUI.scale(4),
                ),
            )

        // --- Estilo global (por defecto) ---
        panel.add(sectionSeparator("Estilo global"))
        panel.add(
            JBLabel("Estilo por defecto; cada cuadro puede personalizarse abajo (si no, hereda este).").apply {
                border = BorderFactory.createEmptyBorder(0, 0, 2, 0)
            },
        )
        panel.add(colorRow(gbBorderColor, "Color del borde") { defaultColor("groupBorder") })
        panel.add(colorRow(gbBackgroundColor, "Color de fondo (vacío = fondo sutil por defecto)") { null })
        groupBorderThicknessSpinner.toolTipText = "Grosor (px) de la línea (0 = sin línea)."
        panel.add(spinnerRow(groupBorderThicknessSpinner, "Grosor del borde"))
        groupBorderRadiusSpinner.toolTipText = "Radio (px) de las esquinas (0 = rectas)."
        panel.add(spinnerRow(groupBorderRadiusSpinner, "Radio de esquinas"))
        groupHgapSpinner.toolTipText =
            "Espaciado (px) entre los controles del recuadro (0 = pegados). La etiqueta va siempre separada."
        panel.add(spinnerRow(groupHgapSpinner, "Espaciado del contenido (hgap)"))

        // --- Personalizar cuadro por cuadro (wrap real: se reflowea al estrecharse el panel) ---
        panel.add(sectionSeparator("Personalización por cuadro"))
        // Reporting a single card's width keeps this panel from demanding more than one column;
        // since root tracks the viewport width, WrapLayout places as many columns as that width
        // allows and supplies the matching height.
        val cardsPanel =
            object : JPanel(
                WrapLayout(
                    FlowLayout.LEFT,
                    8,
                    8,
                ),
            ) {
                // En JScrollPane el viewport fija el ANCHO; el layout se encoge y reflowea.
                override fun getPreferredSize(): Dimension = Dimension(JBUI.scale(cardWidth), super.getPreferredSize().height)
            }.apply { isOpaque = false }
        // Cards are ordered by label, ignoring case, while the map key stays the GROUP_BOXES key.
        for ((key, label) in GROUP_BOXES.sortedBy { it.second.lowercase() }) cardsPanel.add(boxCard(key, label))

        // "Restablecer recuadros por defecto" debajo de las cards: vuelve los cuadros (y el estilo global)
        // al estilo de fábrica (grosor 2, radio 20, hgap 0, sin personalizaciones). Lo aplica al tocar Apply.
        val resetPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 2)).apply { isOpaque = false }
        // The button only changes the controls; isModified then reports the difference and Apply
        // persists it.
        resetPanel.add(
            JButton("Restablecer recuadros por defecto").apply {
                toolTipText =
                    "Vuelve al estilo de fábrica (grosor 2, radio 20, hgap 0, sin personalizaciones)."
                addActionListener { resetToDefaults() }
            },
        )

        // Contenedor scrollable en VERTICAL (las cards se reflowean a n columnas según el ancho).
        val root =
            object : JPanel(BorderLayout(0, JBUI.scale(4))), Scrollable {
                // The viewport's preferred size is simply the panel's full preferred size.
                override fun getPreferredScrollableViewportSize(): Dimension = preferredSize

                override fun getScrollableUnitIncrement(
                    r: Rectangle,
                    orientation: Int,
                    direction: Int,
                ): Int = JBUI.scale(16)

                override fun getScrollableBlockIncrement(
                    r: Rectangle,
                    orientation: Int,
                    direction: Int,
                ): Int = JBUI.scale(80)

                // Tracking the viewport width, together with HORIZONTAL_SCROLLBAR_NEVER below,
                // forces the cards to wrap instead of scrolling sideways; the height is left to
                // the content, so a vertical scrollbar appears when needed.
                override fun getScrollableTracksViewportWidth(): Boolean = true // el ancho se ajusta al viewport

                override fun getScrollableTracksViewportHeight(): Boolean = false // el alto lo decide el contenido
            }.apply {
                add(panel, BorderLayout.NORTH)
                add(cardsPanel, BorderLayout.CENTER)
                add(resetPanel, BorderLayout.SOUTH)
            }
        // Must run after the cards exist, because reset skips any key missing from boxControls.
        reset()
        return ScrollPaneFactory.createScrollPane(root).apply {
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            border = JBUI.Borders.empty()
        }
    }

    /** Tarjeta de un cuadro con ancho fijo: check de personalización + sus propiedades. */
    private fun boxCard(
        key: String,
        label: String,
    ): JComponent {
        // Registers this box's controls under its key; a later call with the same key replaces the
        // entry.
        val bc = BoxControls().also { boxControls[key] = it }
        val card =
            JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                border =
                    BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(JBColor.border()),
                        JBUI.Borders.empty(6),
                    )
                alignmentX = Component.LEFT_ALIGNMENT
            }
        bc.customize.apply {
            text = label
            alignmentX = Component.LEFT_ALIGNMENT
            // The listener fires only on a real state change, which is why reset and
            // resetToDefaults also call setBoxEnabled directly.
            addItemListener { setBoxEnabled(bc, isSelected) }
        }
        card.add(bc.customize)
        // The ↺ for a box border falls back to the current global colour, or to the default when
        // the global is empty; the box background falls back to the global background, which may
        // be null.
        card.add(colorRow(bc.border, "Borde") { gbBorderColor.selectedColor ?: defaultColor("groupBorder") })
        card.add(colorRow(bc.background, "Fondo (vacío = hereda)") { gbBackgroundColor.selectedColor })
        card.add(spinnerRow(bc.thickness, "Grosor"))
        card.add(spinnerRow(bc.radius, "Radio"))
        card.add(spinnerRow(bc.hgap, "Espaciado (hgap)"))
        // Ancho fijo = cardWidth y alto según su contenido (sin apilarse) → se reflowea en columnas.
        val h = card.preferredSize.height
        card.preferredSize = Dimension(cardWidth, h)
        card.minimumSize = Dimension(cardWidth, h)
        card.maximumSize = Dimension(cardWidth, h)
        return card
    }

    /**
     * Compares freshly built maps with the stored ones. Ticking customize on a box whose values
     * equal the global ones still counts as a change, because three int keys and up to two colour
     * keys for that box then appear.
     */
    override fun isModified(): Boolean {
        val s = OkoGitSettings.getInstance()
        return mergedColors() != s.appearanceColors || currentIntOverrides() != s.appearanceInts ||
            groupBorderThicknessSpinner.number != s.groupBorderThickness ||
            groupBorderRadiusSpinner.number != s.groupBorderRadius ||
            groupHgapSpinner.number != s.groupHgap
    }

    override fun apply() {
        val s = OkoGitSettings.getInstance()
        val newColors = mergedColors()
        val newInts = currentIntOverrides()
        val newThickness = groupBorderThicknessSpinner.number
        val newRadius = groupBorderRadiusSpinner.number
        val newHgap = groupHgapSpinner.number
        // Computed before the writes below, since comparing afterwards would always give false.
        val changed =
            newColors != s.appearanceColors ||
                newInts != s.appearanceInts ||
                newThickness != s.groupBorderThickness ||
                newRadius != s.groupBorderRadius ||
                newHgap != s.groupHgap
        s.appearanceColors = newColors
        s.appearanceInts = newInts
        s.groupBorderThickness = newThickness
        s.groupBorderRadius = newRadius
        s.groupHgap = newHgap
        // Subscribers to this topic on this project are notified only when a value actually
        // changed.
        if (changed) project.messageBus.syncPublisher(VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED).mappingChanged()
    }

    override fun reset() {
        val s = OkoGitSettings.getInstance()
        groupBorderThicknessSpinner.number = s.groupBorderThickness
        groupBorderRadiusSpinner.number = s.groupBorderRadius
        groupHgapSpinner.number = s.groupHgap
        // An unset border shows the default colour, while an unset background stays empty.
        gbBorderColor.selectedColor = s.appearanceColors["groupBorder"]?.let { parseColor(it) } ?: defaultColor("groupBorder")
        gbBackgroundColor.selectedColor = s.appearanceColors["groupBackground"]?.let { parseColor(it) }
        // Cada cuadro: si tiene override, marca "personalizar" y carga sus valores; si no,
        // "Borde"/"Fondo" muestran el efectivo (global) y número/espinners el global.
        for ((key, _) in GROUP_BOXES) {
            val bc = boxControls[key] ?: continue
            // A box counts as customized if any one of its five per-box keys is stored.
            val customized =
                s.appearanceColors.keys.any { it == "groupBorder.$key" || it == "groupBackground.$key" } ||
                    s.appearanceInts.keys.any {
                        it == "groupBorderThickness.$key" ||
                            it == "groupBorderRadius.$key" ||
                            it == "groupHgap.$key"
                    }
            bc.customize.isSelected = customized
            // Unset per-box values show the global values just loaded above, so the global
            // controls must be set before this loop.
            bc.border.selectedColor = s.appearanceColors["groupBorder.$key"]?.let { parseColor(it) } ?: gbBorderColor.selectedColor
            bc.background.selectedColor =
                s.appearanceColors["groupBackground.$key"]?.let { parseColor(it) } ?: gbBackgroundColor.selectedColor
            bc.thickness.number = s.appearanceInts["groupBorderThickness.$key"] ?: s.groupBorderThickness
            bc.radius.number = s.appearanceInts["groupBorderRadius.$key"] ?: s.groupBorderRadius
            bc.hgap.number = s.appearanceInts["groupHgap.$key"] ?: s.groupHgap
            setBoxEnabled(bc, customized)
        }
    }

    // --- helpers de UI ---

    private fun colorHex(c: Color): String = "%06X".format(c.rgb and 0xFFFFFF)

    /** Fila editable de color + botón ↺ (restablece/vacía) + etiqueta, alineada a la izquierda. */
    private fun colorRow(
        cp: ColorPanel,
        label: String,
        resetTo: () -> Color?,
    ): JComponent =
        JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            // resetTo is evaluated on each click, so a box's ↺ picks up the global colour as it is
            // at that moment.
            alignmentX = Component.LEFT_ALIGNMENT
            isOpaque = false
            add(cp)
            add(
                JButton("↺").apply {
                    toolTipText = "Borrar (volver al valor por defecto / vaciar)"
                    addActionListener { cp.selectedColor = resetTo() }
                },
            )
            // The leading spaces separate the label from the control, because the row's FlowLayout
            // has zero gaps.
            add(JBLabel("  $label"))
        }

    private fun spinnerRow(
        spinner: JBIntSpinner,
        label: String,
    ): JComponent =
        JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            alignmentX = Component.LEFT_ALIGNMENT
            isOpaque = false
            add(spinner)
            add(JBLabel("  $label"))
        }

    /**
     * The customize check box itself stays enabled, so the box can always be switched back on.
     */
    private fun setBoxEnabled(
        bc: BoxControls,
        enabled: Boolean,
    ) {
        bc.border.isEnabled = enabled
        bc.background.isEnabled = enabled
        bc.thickness.isEnabled = enabled
        bc.radius.isEnabled = enabled
        bc.hgap.isEnabled = enabled
    }

    /**
     * Matches the bare global colour keys and any key starting with their dotted prefix, which
     * covers every key groupBoxColorOverrides can write.
     */
    private fun isGroupColorKey(k: String): Boolean =
        k == "groupBorder" || k == "groupBackground" ||
            k.startsWith("groupBorder.") || k.startsWith("groupBackground.")

    /** Overrides de color de grupos: globales + por cuadro únicamente para los cuadros marcados a personalizar. */
    private fun groupBoxColorOverrides(): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        // The global border is stored only when it differs from the default. The comparison uses
        // six hex digits, so alpha is ignored: picking the default colour writes no key, and for
        // example Color(255, 0, 0) becomes "FF0000".
        gbBorderColor.selectedColor?.let { if (colorHex(it) != colorHex(defaultColor("groupBorder"))) m["groupBorder"] = colorHex(it) }
        // The global background is stored whenever one is chosen; there is no default to compare
        // it against.
        gbBackgroundColor.selectedColor?.let { m["groupBackground"] = colorHex(it) }
        for ((key, _) in GROUP_BOXES) {
            val bc = boxControls[key] ?: continue
            if (!bc.customize.isSelected) continue
            // A customized box stores each non-null colour even when it equals the global one.
            bc.border.selectedColor?.let { m["groupBorder.$key"] = colorHex(it) }
            bc.background.selectedColor?.let { m["groupBackground.$key"] = colorHex(it) }
        }
        return m
    }

    /**
     * Mapa completo de colores para apply: se conservan las claves de otro dominio y las de grupos
     * se toman de la UI, de modo que un ColorPanel vacío borra el override correspondiente.
     */
    private fun mergedColors(): Map<String, String> = OkoGitSettings.getInstance().appearanceColors.filterKeys { !isGroupColorKey(it) } + groupBoxColorOverrides()

    /**
     * Global ints live in their own fields; this map holds only per-box ints plus the ints kept
     * from other pages.
     */
    private fun currentIntOverrides(): Map<String, Int> {
        // Se conservan los enteros de otras páginas (p. ej. graph.laneWidth), como en mergedColors().
        val m = LinkedHashMap(OkoGitSettings.getInstance().appearanceInts.filterKeys {
            // The key text before the first dot decides removal. For example, "groupHgap.log" is
            // dropped, "graph.laneWidth" is kept, and a key without a dot is compared as a whole.
            it.substringBefore('.') !in setOf("groupBorderThickness", "groupBorderRadius", "groupHgap") })
        for ((key, _) in GROUP_BOXES) {
            val bc = boxControls[key] ?: continue
            if (!bc.customize.isSelected) continue
            // All three ints are written for every ticked box, even when they match the global
            // values.
            m["groupBorderThickness.$key"] = bc.thickness.number
            m["groupBorderRadius.$key"] = bc.radius.number
            m["groupHgap.$key"] = bc.hgap.number
        }
        return m
    }

    /**
     * Vuelve al estilo de fábrica (grosor 2, radio 20, hgap 0, color borde por defecto, fondo
     * vacío) y marca todos los recuadros como NO personalizados. Se persiste al tocar Apply.
     */
    private fun resetToDefaults() {
        // Only the controls change here; nothing is persisted until Apply.
        gbBorderColor.selectedColor = defaultColor("groupBorder")
        gbBackgroundColor.selectedColor = null
        groupBorderThicknessSpinner.number = 2
        groupBorderRadiusSpinner.number = 20
        groupHgapSpinner.number = 0
        for ((key, _) in GROUP_BOXES) {
            val bc = boxControls[key] ?: continue
            bc.customize.isSelected = false
            bc.border.selectedColor = defaultColor("groupBorder")
            bc.background.selectedColor = null
            bc.thickness.number = 2
            bc.radius.number = 20
            bc.hgap.number = 0
            // Called explicitly because setting isSelected to false does not fire the item
            // listener when the box was already unticked.
            setBoxEnabled(bc, false)
        }
    }
}
