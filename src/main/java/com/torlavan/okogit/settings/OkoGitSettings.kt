package com.torlavan.okogit.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.annotations.XCollection

@Service(Service.Level.APP)
@State(name = "OkoGitSettings", storages = [Storage("okogit.xml")])
class OkoGitSettings : PersistentStateComponent<OkoGitSettings.State> {

    /**
     * The XML serializer fills these public mutable fields by name. Renaming one changes its key
     * in okogit.xml, and the value stored under the old name is no longer read.
     */
    class State {
        @JvmField var allBranchesAheadBehind: Boolean = true
        // Vista de worktrees.
        @JvmField var worktreesTopLevel: Boolean = false   // Mostrar también los proyectos principales (líderes)
        @JvmField var worktreesLeaders: Boolean = false    // Cabecera/líderes de cada grupo en el árbol
        @JvmField var worktreesChildren: Boolean = false   // Mostrar subproyectos (rama indentada)
        @JvmField var autoRefreshOnActivate: Boolean = false // Recargar al activar la pestaña
        @JvmField var fetchOnRefresh: Boolean = true        // Refrescar = git fetch
        @JvmField var graphCommitLimit: Int = 50       // Nº de commits del grafo
        @JvmField var reloadTags: Boolean = true            // (re)cargar etiquetas en el panel "Etiquetas"
        // Contenedores de rama (gitflow-light): agrupa develop/staging bajo un contenedor colapsable.
        var graphIncludeBaseBranches: Boolean = true
        // Grupos: paleta de repos mostrada como un dropdown (capa sobre la paleta plana; toggle).
        @JvmField var reposAsDropdown: Boolean = false
        // Gitflow ligero: usa la rama base (develop/staging) como contenedor.
        @JvmField var gitFlowLite: Boolean = true
        // Mensaje del commit ligero que registra el estado (submódulos) en la rama padre.
        @JvmField var superSyncCommitMessage: String = "Sincronización de estado de superproyecto"
        // Grupos (solid groups): borde transparente invisible; se muestra (tema) al
        // pasar el ratón por encima.
        @JvmField var groupBorderThickness: Int = 2
        // Bordes redondeados de los solid groups de repositorio (px de arco).
        @JvmField var groupBorderRadius: Int = 20
        // Separación (px) entre solid groups generados automáticamente (CENTRO/DERECHA).
        @JvmField var groupHgap: Int = 0
        // Layout ancho: grafo izquierda + plegador dropzones + paleta derecha; paneles de operación/share/avanzado
        // en modal. No afecta a los "solid groups".
        @JvmField var wideLayout: Boolean = false
        // Ruta al directorio del identity store de OkoVault.
        // Vacío = probar rutas por defecto.
        @JvmField var vaultIdentityPath: String = ""
        // Overrides del catálogo de Apariencia (persistidos, globales). Clave = id de la
        // entrada (color:NODE:bg / glyph:NODE / int:key); el valor codifica según tipo.
        @XCollection(style = XCollection.Style.v2)
        @JvmField var colorOverrides: MutableList<AppearancePref> = mutableListOf()   // "#RRGGBB"
        @XCollection(style = XCollection.Style.v2)
        @JvmField var glyphOverrides: MutableList<AppearancePref> = mutableListOf()   // glifo (o "cp:XXXX", XML-safe)
        @XCollection(style = XCollection.Style.v2)
        @JvmField var intOverrides: MutableList<AppearancePref> = mutableListOf()     // Int como texto
        // Temas (combinaciones nombradas de overrides de Apariencia).
        @XCollection(style = XCollection.Style.v2)
        @JvmField var themes: MutableList<AppearanceTheme> = mutableListOf()
    }

    private var state = State()

    /**
     * The platform serializes the live object returned here, and loadState swaps in the
     * deserialized one. Every delegating property below reads through state, so it always sees the
     * current object.
     */
    override fun getState() = state
    override fun loadState(s: State) {
        state = s
    }

    var allBranchesAheadBehind: Boolean
        get() = state.allBranchesAheadBehind
        set(value) { state.allBranchesAheadBehind = value }

    var worktreesTopLevel: Boolean
        get() = state.worktreesTopLevel
        set(value) { state.worktreesTopLevel = value }
    var worktreesLeaders: Boolean
        get() = state.worktreesLeaders
        set(value) { state.worktreesLeaders = value }
    var worktreesChildren: Boolean
        get() = state.worktreesChildren
        set(value) { state.worktreesChildren = value }
    var autoRefreshOnActivate: Boolean
        get() = state.autoRefreshOnActivate
        set(value) { state.autoRefreshOnActivate = value }
    var fetchOnRefresh: Boolean
        get() = state.fetchOnRefresh
        set(value) { state.fetchOnRefresh = value }
    var graphCommitLimit: Int
        get() = state.graphCommitLimit
        set(value) { state.graphCommitLimit = value }
    var reloadTags: Boolean
        get() = state.reloadTags
        set(value) { state.reloadTags = value }
    var graphIncludeBaseBranches: Boolean
        get() = state.graphIncludeBaseBranches
        set(value) { state.graphIncludeBaseBranches = value }
    var reposAsDropdown: Boolean
        get() = state.reposAsDropdown
        set(value) { state.reposAsDropdown = value }
    var gitFlowLite: Boolean
        get() = state.gitFlowLite
        set(value) { state.gitFlowLite = value }
    var superSyncCommitMessage: String
        get() = state.superSyncCommitMessage
        set(value) { state.superSyncCommitMessage = value }
    var groupBorderThickness: Int
        get() = state.groupBorderThickness
        set(value) { state.groupBorderThickness = value }
    var groupBorderRadius: Int
        get() = state.groupBorderRadius
        set(value) { state.groupBorderRadius = value }
    var groupHgap: Int
        get() = state.groupHgap
        set(value) { state.groupHgap = value }
    var wideLayout: Boolean
        get() = state.wideLayout
        set(value) { state.wideLayout = value }
    var vaultIdentityPath: String
        get() = state.vaultIdentityPath
        set(value) { state.vaultIdentityPath = value }

    /**
     * Each read builds a fresh map, and with duplicate ids the later entry wins. A write replaces
     * the whole list, so any id left out of the new map is removed from the stored overrides.
     */
    var appearanceColors: Map<String, String>
        get() = state.colorOverrides.filterIsInstance<AppearancePref>().associate { it.id to it.text }
        set(value) {
            state.colorOverrides = value.map { (k, v) -> AppearancePref().also { it.id = k; it.text = v } }.toMutableList()
        }
    /**
     * Works like the color map, but text goes through encodeGlyph on write and decodeGlyph on
     * read, so glyphs outside the BMP are stored as hex code points.
     */
    var appearanceGlyphs: Map<String, String>
        get() = state.glyphOverrides.filterIsInstance<AppearancePref>().associate { it.id to decodeGlyph(it.text) }
        set(value) {
            state.glyphOverrides = value.map { (k, v) -> AppearancePref().also { it.id = k; it.text = encodeGlyph(v) } }.toMutableList()
        }
    /**
     * Unlike the map views, this exposes the stored list itself, so changes made to it become part
     * of the state the platform saves.
     */
    var appearanceThemes: MutableList<AppearanceTheme>
        get() = state.themes
        set(value) { state.themes = value }
    /**
     * Entries whose text doesn't parse as an Int are dropped on read rather than failing, so a
     * corrupt value simply disappears from the map.
     */
    var appearanceInts: Map<String, Int>
        get() = state.intOverrides.filterIsInstance<AppearancePref>().mapNotNull { p -> p.text.toIntOrNull()?.let { p.id to it } }.toMap()
        set(value) {
            state.intOverrides = value.map { (k, v) -> AppearancePref().also { it.id = k; it.text = v.toString() } }.toMutableList()
        }

    companion object {
        /**
         * This is an application-level service, so every caller shares one instance and the
         * settings are global across projects.
         */
        val instance: OkoGitSettings
            get() = ApplicationManager.getApplication().getService(OkoGitSettings::class.java)
        @JvmName("settings") fun getInstance(): OkoGitSettings = instance

        // --- codificación XML-safe de glifos --------------------------------
        // Glifos con codepoints fuera del BMP se guardan como "cp:" + hex separados por '-' (p. ej. "cp:1f4da").
        fun encodeGlyph(s: String): String =
            if (s.codePoints().anyMatch { it > 0xFFFF })
                "cp:" + s.codePoints().toArray().joinToString("-") { Integer.toHexString(it) }
            else s

        /**
         * Reverses encodeGlyph. "cp:1f4da" becomes the single code point U+1F4DA, and
         * "cp:41-1f4da" becomes "A" followed by U+1F4DA. Empty pieces from a doubled or trailing
         * '-' are skipped. A non-hex piece throws NumberFormatException, and a value that isn't a
         * valid code point makes appendCodePoint throw. Text without the "cp:" prefix comes back
         * unchanged.
         */
        fun decodeGlyph(s: String): String =
            if (s.startsWith("cp:")) {
                val sb = StringBuilder()
                s.removePrefix("cp:").split("-").filter { it.isNotEmpty() }
                    .forEach { sb.appendCodePoint(it.toInt(16)) }
                sb.toString()
            } else s
    }
}
