package com.torlavan.okogit.toolwindow

import com.intellij.ui.JBColor
import com.intellij.ui.RoundedLineBorder
import com.torlavan.okogit.git.BranchRole
import com.torlavan.okogit.git.LaneId
import com.torlavan.okogit.services.RepoStatus
import com.torlavan.okogit.settings.OkoGitSettings
import java.awt.Color
import javax.swing.border.Border

/**
 * Código visual común del panel: el punto de estado por repositorio
 * y el caret que dibuja la cadena de desarrollo.
 *
 * El color y el glifo de cada clave tienen un valor por defecto
 * (constantes de abajo) que se sustituye —independientemente, cada
 * uno— por la entrada de los ajustes (`appearanceColors`,
 * `appearanceGlyphs`, `appearanceInts`).
 *
 * Claves de `appearanceColors` (color `#RRGGBB`):
 *  - estados: synced/ahead/behind/noUpstream/detached/pinned/staleRemote/plain
 *  - `tabTodos`/`tabEstado`/`tabVersiones`, `fileNew/Modified/Deleted`
 *  - `groupBorder`, `groupBorder.<caja>`, `groupBackground`, `groupBackground.<caja>`
 *  - `lane.main`/`lane.develop`/`lane.feature`/`lane.hotfix`/`lane.tag`, `chipHead`
 *
 * Caret de la cadena de desarrollo:
 *  - `caret.super`       — super-proyecto
 *  - `caret.leader`      — integrador de una cadena
 *  - `caret.child`       — tiene padre
 *  - `caret.independent` — ninguno de los anteriores
 *
 * Grupos con borde de línea redondeada (`RoundedLineBorder`): color,
 * grosor, redondeo, fondo y separación horizontal globales, cada uno
 * con su override por caja (`<campo>.<caja>`), que manda sobre el global.
 *
 * Colores por carril anclados a los roles Gitflow (main, develop,
 * feature, hotfix). El resto de ramas toma un color de reserva
 * estable por hash del nombre.
 */
object RepoStatusUi {

    /** Paleta base de carriles; las cinco primeras son los valores por
     *  defecto de `lane.main`, `lane.develop`, `lane.feature`,
     *  `lane.hotfix` y `lane.tag`. */
    private val LANE_PALETTE: List<JBColor> = listOf(
        /*1 azul*/ JBColor(0x3592C4, 0x3592C4),
        /*2 verde*/ JBColor(0x59A869, 0x59A869),
        /*3 magenta*/ JBColor(0xC77DBB, 0xC77DBB),
        /*4 naranja*/ JBColor(0xD98E3B, 0xD98E3B),
        /*5 rojo*/ JBColor(0xCC5B54, 0xCC5B54),
        /*6 verde azulado*/ JBColor(0x00857A, 0x00857A),
        /*7 violeta*/ JBColor(0x9373A0, 0x9373A0),
    )

    /** Reserva (ramas sin rol Gitflow y conectores por columna): tonos
     *  apagados. Se elige por hash estable, independiente del orden. */
    private val RESERVE_PALETTE: List<JBColor> = listOf(
        JBColor(0x465859, 0x769093),
        JBColor(0x6A7A7C, 0xA1ADAF),
        JBColor(0x819B9C, 0xC3CED0),
    )

    /** Color por defecto de cada entrada de `appearanceColors`. */
    private val DEFAULT_COLORS: Map<String, JBColor> = mapOf(
        "synced" to JBColor(0x4E9A51, 0x6DBE71),
        "ahead" to JBColor(0x3592C4, 0x56A8D6),
        "behind" to JBColor(0xC9822E, 0xD9922E),
        "noUpstream" to JBColor(0xB58900, 0xD9B84A),
        "detached" to JBColor(0xC0392B, 0xE0605A),
        "pinned" to JBColor(0x7B5EA7, 0x9B7FC4),
        "staleRemote" to JBColor(0x6C7A89, 0x8A97A6),
        "plain" to JBColor.GRAY,
        "tabTodos" to JBColor(0x8256C8, 0x9B78D8),
        "tabEstado" to JBColor(0x1E8E9E, 0x33A6B5),
        "tabVersiones" to JBColor(0xB4632A, 0xCC7A3D),
        // Un gris medio legible sobre claro y oscuro.
        "groupBorder" to JBColor(0xC4C4C4, 0x555555),
        "fileNew" to JBColor(0x4E9A51, 0x6DBE71),
        "fileModified" to JBColor(0x3592C4, 0x56A8D6),
        "fileDeleted" to JBColor(0xC0392B, 0xE0605A),
        "lane.main" to LANE_PALETTE[0],
        "lane.develop" to LANE_PALETTE[1],
        "lane.feature" to LANE_PALETTE[2],
        "lane.hotfix" to LANE_PALETTE[3],
        "lane.tag" to LANE_PALETTE[4],
        "chipHead" to JBColor(0xC0392B, 0xE0605A),
    )

    /** Glifo por defecto de cada entrada de `appearanceGlyphs`. */
    private val DEFAULT_GLYPHS: Map<String, String> = mapOf(
        "dot.synced" to "\uD83D\uDFE2",
        "dot.ahead" to "\uD83D\uDD35",
        "dot.behind" to "\uD83D\uDFE0",
        "dot.noUpstream" to "\uD83D\uDFE1",
        "dot.detached" to "\uD83D\uDD34",
        "dot.staleRemote" to "\u26AB",
        "dot.plain" to "\u26AA",
        "dot.pinned" to "\uD83D\uDCCC", // 📌
        "caret.super" to "\u2302", // casa
        "caret.leader" to "\u2605", // estrella
        "caret.child" to "\u21B3", // flecha abajo-derecha
        "caret.independent" to "", // nada
    )

    /** Las cajas agrupadas: (clave, nombre visible). */
    val GROUP_BOXES = listOf(
        "selector" to "Selector",
        "seleccion" to "Seleccionar (panel TODOS)",
        "batch" to "Git Lote (operaciones en lote, panel TODOS)",
        "submodulos" to "Submódulos (traspaso/estado, panel TODOS)",
        "ScriptsTodos" to "Scripts (panel TODOS)",
        "stacks" to "Stacks (lengüeta Versiones)",
        "filtros" to "Filtros (lengüeta Versiones)",
        "update" to "Update (lengüeta Versiones)",
        "operaciones" to "Operaciones (lengüeta Estado)",
        "config" to "Configuración (lengüeta Estado)",
        "commit" to "Commit (acciones sobre el commit seleccionado)",
        "git" to "Git (herramientas estándar)",
        "gitflow" to "Git Flow",
        "submodules" to "Coordinados",
        "ScriptsProyecto" to "Scripts (superproyecto/repo)",
    )

    /**
     * El nombre visible de una caja, según `GROUP_BOXES`. Una caja que
     * no está ahí se muestra con su clave tal cual.
     */
    fun groupBoxLabel(box: String): String = GROUP_BOXES.firstOrNull { it.first == box }?.second ?: box

    /** Clave de color por rol Gitflow ("" para el resto). */
    private fun roleKey(role: BranchRole): String = when (role) {
        BranchRole.MAIN -> "lane.main"
        BranchRole.DEVELOP -> "lane.develop"
        BranchRole.FEATURE -> "lane.feature"
        BranchRole.HOTFIX -> "lane.hotfix"
        // OTHER has no lane key; both callers handle OTHER before calling, so "" never reaches
        // colorFor from them.
        BranchRole.OTHER -> ""
    }

    /**
     * Color de un carril por su **identidad** ([LaneId]): los roles
     * Gitflow usan su `lane.*`; el resto, **reserva por hash** del nombre
     * (estable, independiente de cuántos carriles haya). Si la identidad
     * es null, cae al color por columna.
     */
    fun laneColor(id: LaneId?, col: Int): JBColor {
        // Without an identity the color depends only on the column: column 4 with three reserve
        // colors takes index 1.
        if (id == null) return laneColor(col)
        // A role color goes through colorFor, so the lane.* override applies here too.
        if (id.role != BranchRole.OTHER) return colorFor(roleKey(id.role))
        // floorMod rather than % because String.hashCode can be negative. A hash of -7 with three
        // colors gives index 2, while -7 % 3 would give -1 and throw. String.hashCode is fixed by
        // the JDK contract, so a branch keeps its color across runs and however many lanes exist.
        return RESERVE_PALETTE[Math.floorMod(id.branch.hashCode(), RESERVE_PALETTE.size)]
    }

    /** Color de reserva por columna, para carriles sin identidad. */
    fun laneColor(col: Int): JBColor =
        RESERVE_PALETTE[Math.floorMod(col, RESERVE_PALETTE.size)]


    /**
     * Color de la etiqueta de una rama — la MISMA regla por rol que
     * [laneColor]; los prefijos `refs/heads/` y `origin/` se ignoran.
     * null si no hay rama o es `HEAD`.
     */
    fun branchColor(branch: String, cfg: com.torlavan.okogit.git.GitFlowConfig?): JBColor? {
        // Only one of each prefix is removed, in this order: "refs/heads/origin/main" becomes
        // "main", so a remote label gets the same role and hash as its local branch.
        val name = branch.trim().removePrefix("refs/heads/").removePrefix("origin/")
        // Blank or HEAD yields no color; the caller decides the fallback.
        if (name.isEmpty() || name == "HEAD") return null
        val role = BranchRole.of(name, cfg)
        if (role != BranchRole.OTHER) return colorFor(roleKey(role))
        // Same formula as the hash branch of laneColor, applied to the stripped name.
        return RESERVE_PALETTE[Math.floorMod(name.hashCode(), RESERVE_PALETTE.size)]
    }

    /** Color de los commits etiquetados (◆ versión). */
    val laneTag: JBColor get() = colorFor("lane.tag")

    /** Color del chip `HEAD`. */
    val chipHead: JBColor
        get() = colorFor("chipHead")

    /** Tono remoto: el brillo al ~62% (con un mínimo de 0.16). */
    fun remoteShade(base: Color): Color {
        val hsb = Color.RGBtoHSB(base.red, base.green, base.blue, null)
        // Hue and saturation are kept and only brightness scales. A brightness of 0.77 becomes
        // about 0.48, while 0.20 would become 0.124 and is raised to 0.16 so dark bases stay
        // visible. getHSBColor returns an opaque color, so any alpha of base is dropped.
        return Color.getHSBColor(hsb[0], hsb[1], (hsb[2] * 0.62f).coerceAtLeast(0.16f))
    }

    /** Grosor de un carril según su **rol**: gruesos main y develop,
     *  el resto finos. */
    fun laneThickness(id: LaneId?): Float =
        if (id?.role == BranchRole.MAIN || id?.role == BranchRole.DEVELOP) 2.4f else 1.6f

    /** Ancho de cada carril del gráfico, en px (override `graph.laneWidth`, 8–40). */
    val graphLaneWidth: Int
        get() = (rawIntOverride(GRAPH_LANE_WIDTH_KEY) ?: DEFAULT_GRAPH_LANE_WIDTH).coerceIn(8, 40)

    /** Alto de cada fila del gráfico, en px (override `graph.rowHeight`, 14–48). */
    val graphRowHeight: Int
        get() = (rawIntOverride(GRAPH_ROW_HEIGHT_KEY) ?: DEFAULT_GRAPH_ROW_HEIGHT).coerceIn(14, 48)

    /**
     * Fondo FIJO de las bandas de carriles alternos: gris con alfa
     * ≈4% sobre un tema claro y ≈6% sobre el oscuro.
     */
    val laneBand: Color get() = LANE_BAND

    // ── Apariencia por caja ──
    /** Override CRUDO de color (sin fallback al default), para saber si
     *  hay override por caja o se reusa el global. */
    private fun rawColorOverride(key: String): Color? =
        OkoGitSettings.getInstance().appearanceColors.get(key)?.let { parseColor(it) }

    /**
     * Returns null when the key is absent so each caller chooses its fallback. No range is applied
     * here: the graph sizes clamp, and the borders only stop negatives.
     */
    private fun rawIntOverride(key: String): Int? = OkoGitSettings.getInstance().appearanceInts.get(key)

    /**
     * Read by graphLaneWidth; any stored value is clamped to 8–40.
     */
    const val GRAPH_LANE_WIDTH_KEY = "graph.laneWidth"

    /**
     * Read by graphRowHeight; any stored value is clamped to 14–48.
     */
    const val GRAPH_ROW_HEIGHT_KEY = "graph.rowHeight"

    /**
     * Lies inside the 8–40 clamp, so the default is never altered.
     */
    const val DEFAULT_GRAPH_LANE_WIDTH = 16

    /**
     * Lies inside the 14–48 clamp.
     */
    const val DEFAULT_GRAPH_ROW_HEIGHT = 22

    /**
     * Alpha 18/255 is about 7% and 20/255 about 8%, so the group tints whatever lies beneath
     * instead of replacing it.
     */
    private val SUBTLE_BACKGROUND: JBColor = JBColor(
        Color(0, 0, 0, 18),   // ≈7% negro, luz
        Color(255, 255, 255, 20),   // ≈8% blanco, oscuro
    )

    /**
     * Alpha 10/255 is about 4% and 14/255 about 5.5%. This band has no settings key, unlike the
     * other colors.
     */
    private val LANE_BAND: JBColor = JBColor(
        Color(128, 128, 128, 10),
        Color(128, 128, 128, 14),
    )

    // ── Apariencia configurable ──
    /** El COLOR por defecto de una clave (gris si no tiene). */
    fun defaultColor(key: String): JBColor = DEFAULT_COLORS[key] ?: JBColor.GRAY

    /** El GLIFO por defecto de una clave (vacío si no tiene). */
    fun defaultGlyph(key: String): String = DEFAULT_GLYPHS[key] ?: ""

    /** Color `#RRGGBB` → [Color], o null si no es válido. */
    fun parseColor(hex: String): Color? {
        // Non-hex text such as "zzzzzz" throws NumberFormatException from toInt, which becomes
        // null here.
        return try {
            val h = hex.trim().removePrefix("#")
            // Exactly six hex digits are accepted; "#abc" or an eight-digit value with alpha
            // returns null. Color(int) builds an opaque color.
            if (h.length == 6) Color(h.toInt(16)) else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Settings are read on every call, with nothing cached, so every color getter reflects a
     * changed override at once.
     */
    private fun colorFor(key: String): JBColor {
        val hex = OkoGitSettings.getInstance().appearanceColors[key]
        val override = hex?.let { parseColor(it) }
        // A valid override is used for both light and dark themes. A missing or unparsable value
        // falls back to the default without any error.
        return if (override !== null) JBColor(override, override) else defaultColor(key)
    }

    /**
     * Only a missing key falls back to the default; a stored glyph is used as is.
     */
    private fun glyphFor(key: String): String = OkoGitSettings.getInstance().appearanceGlyphs[key] ?: defaultGlyph(key)

    /**
     * Order is the precedence. Pinned wins over everything, detached over a stale remote, and a
     * missing upstream over every count. Because behind is tested before ahead, a diverged repo
     * (ahead 2, behind 3) takes the behind key.
     */
    private fun statusKey(s: RepoStatus): String = when {
        s.pinned -> "pinned"
        s.detached -> "detached"
        s.staleRemote -> "staleRemote"
        !s.hasUpstream -> "noUpstream"
        s.synced -> "synced"
        s.behind > 0 -> "behind"
        s.ahead > 0 -> "ahead"
        else -> "plain"
    }

    // ── Colores (con override configurable) ──
    val synced: JBColor get() = colorFor("synced")
    val ahead: JBColor get() = colorFor("ahead")
    val behind: JBColor get() = colorFor("behind")
    val noUpstream: JBColor get() = colorFor("noUpstream")
    val detached: JBColor get() = colorFor("detached")
    val pinned: JBColor get() = colorFor("pinned")
    val staleRemote: JBColor get() = colorFor("staleRemote")
    val plain: JBColor get() = colorFor("plain")

    val tabTodos: JBColor get() = colorFor("tabTodos")
    val tabEstado: JBColor get() = colorFor("tabEstado")
    val tabVersiones: JBColor get() = colorFor("tabVersiones")

    val fileNew: JBColor get() = colorFor("fileNew")
    val fileModified: JBColor get() = colorFor("fileModified")
    val fileDeleted: JBColor get() = colorFor("fileDeleted")

    /** Color global del borde de los grupos. */
    val groupBorderColor: JBColor get() = colorFor("groupBorder")

    /** Grosor global del borde, en px. */
    val groupBorderThickness: Int get() = OkoGitSettings.getInstance().groupBorderThickness

    /** Redondeo global del borde, en px (0 = rectangular). */
    val groupBorderRadius: Int get() = OkoGitSettings.getInstance().groupBorderRadius

    /**
     * Borde de línea redondeada de los grupos con los valores globales
     * (color, redondeo y grosor; los dos últimos nunca negativos).
     */
    fun groupLineBorder(): Border = RoundedLineBorder(
        groupBorderColor, groupBorderRadius.coerceAtLeast(0), groupBorderThickness.coerceAtLeast(0),
    )

    // ── Colores por caja ──
    // Una caja concreta sobreescribe SOLO sus campos vía `<campo>.<caja>`;
    // sin override hereda el global.

    /** Color del borde de `caja`: su override, el override global o el por defecto. */
    fun groupBorderColorFor(box: String): JBColor =
        (rawColorOverride("groupBorder.$box") ?: rawColorOverride("groupBorder"))?.let { JBColor(it, it) }
            ?: defaultColor("groupBorder")

    /**
     * Color de fondo de `caja`: el `groupBackground.<caja>`, el
     * `groupBackground` global o, por defecto, un fondo SUTIL (≈7% negro
     * sobre tema claro / ≈8% blanco sobre oscuro) para que los grupos se
     * distingan sin teñirlos.
     */
    fun groupBackgroundColorFor(box: String): Color =
        rawColorOverride("groupBackground.$box") ?: rawColorOverride("groupBackground") ?: SUBTLE_BACKGROUND

    /**
     * The box override or the global value, unclamped; groupLineBorder(box) raises negatives to 0.
     */
    fun groupBorderThicknessFor(box: String): Int =
        rawIntOverride("groupBorderThickness.$box") ?: groupBorderThickness

    /**
     * Same rule as the thickness: box override first, then global, unclamped here.
     */
    fun groupBorderRadiusFor(box: String): Int =
        rawIntOverride("groupBorderRadius.$box") ?: groupBorderRadius

    /** Separación HORIZONTAL global entre los grupos de la misma fila, en px. */
    val groupHgap: Int get() = OkoGitSettings.getInstance().groupHgap

    /** Separación de la fila de `caja`: la suya o, sin ella, la global. */
    fun groupHgapFor(box: String): Int = rawIntOverride("groupHgap.$box") ?: groupHgap

    /** El borde de línea de `caja`, con sus propios grosor y redondeo. */
    fun groupLineBorder(box: String): Border = RoundedLineBorder(
        groupBorderColorFor(box),
        groupBorderRadiusFor(box).coerceAtLeast(0),
        groupBorderThicknessFor(box).coerceAtLeast(0),
    )



    /** El color de un repo según su estado. */
    fun color(status: RepoStatus): JBColor = colorFor(statusKey(status))

    /** El glifo de punto (`dot.<estado>`) de un repo según su estado. */
    fun dot(status: RepoStatus): String = glyphFor("dot." + statusKey(status))

    /** Color de la cabecera: el de primer plano si no hay remoto ni HEAD
     *  desprendido; si no, el del estado. */
    fun headerColor(status: RepoStatus): Color =
        if (!status.hasUpstream && !status.detached) JBColor.foreground() else color(status)

    /** Caret del rol del repo en la cadena de desarrollo. */
    fun roleCaret(isSuper: Boolean, isLeader: Boolean, isChild: Boolean): String = when {
        // The first true flag wins: super over leader over child. A repo with all three shows only
        // the super caret.
        isSuper -> glyphFor("caret.super")
        isLeader -> glyphFor("caret.leader")
        isChild -> glyphFor("caret.child")
        else -> glyphFor("caret.independent")
    }

    /** Sufijo de estado: 📌 fijado, ⚫ sin información del remoto,
     *  ✓ sincronizado, o los conteos ↑/↓. */
    fun suffix(status: RepoStatus): String = when {
        // The precedence here is not the same as in statusKey. Detached is never tested, so a
        // detached repo with an upstream shows its counts. A diverged repo shows both counts, "
        // ↑2  ↓3", even though its color is behind.
        status.pinned -> "  📌"
        status.staleRemote -> "  ⚫"
        status.synced -> "  ✓"
        status.hasUpstream -> buildString {
            if (status.ahead > 0) append("  ↑${status.ahead}")
            if (status.behind > 0) append("  ↓${status.behind}")
        }
        else -> ""
    }

    /**
     * **Leyenda** del gráfico: (símbolo, color del carril o null para
     * neutro, descripción), en orden de lectura.
     */
    val graphLegend: List<Triple<String, JBColor?, String>>
        get() = listOf(
            Triple("1 ▬", colorFor("lane.main"), "Carril fijo de main/master (línea más gruesa)"),
            Triple("2 ▬", colorFor("lane.hotfix"), "Carril fijo de las ramas hotfix/… (sale de main y vuelve a main y develop)"),
            Triple("3 ▬", colorFor("lane.develop"), "Carril fijo de develop (línea más gruesa)"),
            Triple("4 ▬", colorFor("lane.feature"), "Carril fijo de las ramas feature/… (sale de develop y vuelve)"),
            Triple("5+▬", null, "Fuera de la secuencia normal (fix/…, release/…, 2ª rama del mismo rol):"),
            Triple(" ", null, "     en pizarra apagada, para que no se confunda con ninguna rama del flujo"),
            Triple("●", null, "Commit normal"),
            Triple("○", null, "Merge (círculo hueco)"),
            Triple("◆", colorFor("lane.tag"), "Commit etiquetado (una versión)"),
            Triple("◎", null, "HEAD está en ese commit (aro alrededor del nodo)"),
            Triple("▮", chipHead, "Etiqueta HEAD en la columna «Mensaje»: dónde estás (destaca aparte)"),
            Triple("▮", null, "Las demás etiquetas de rama van del color de su carril, y la remota"),
            Triple(" ", null, "     (origin/…) del mismo color un escalón más oscuro"),
            Triple("▨", null, "Bandas de fondo alternas: marcan los carriles aunque no haya nada dibujado"),
            Triple("┆", null, "Carril interrumpido: la rama sigue, pero en estas filas sus commits van"),
            Triple(" ", null, "     por otro carril. No es una arista, solo señala el salto."),
            Triple("ⓘ", null, "Una rama integrada por fast-forward no dejó merge en git: sus commits se"),
            Triple(" ", null, "     apartan a su carril fijo y el de la rama que la absorbió queda hueco."),
        )

    /** La **leyenda** del panel: (glifo del estado, color, descripción)
     *  en orden de lectura. Glifo y color salen del override (o el
     *  default): lo que se lee ES lo que se pinta. */
    val legend: List<Triple<String, JBColor, String>>
        get() = listOf(
            Triple(glyphFor("dot.synced"), synced, "Sincronizado con el remoto"),
            Triple(glyphFor("dot.ahead"), ahead, "Solo adelantado (↑ commits locales por subir)"),
            Triple(glyphFor("dot.behind"), behind, "Atrasado (↓ commits del remoto por bajar)"),
            Triple(glyphFor("dot.noUpstream"), noUpstream, "Rama local sin remoto"),
            Triple(glyphFor("dot.pinned"), pinned, "Fijado: submódulo en el commit que registra el super, alcanzable por tag o remoto (deliberado, no hay nada que resolver)"),
            Triple(glyphFor("dot.detached"), detached, "HEAD desprendido con trabajo fuera de toda rama/tag, o fuera del commit que fija el super (revísalo: es lo que se puede perder)"),
            Triple(glyphFor("dot.staleRemote"), staleRemote, "Sin información de origin (no se pudo contactar el remoto en el último fetch)"),
        )
}
