package com.torlavan.okogit.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.settings.OkoGitLocalSettings
import com.torlavan.okogit.settings.OkoGitProjectConfigurable
import com.torlavan.okogit.settings.StackStore
import com.torlavan.okogit.stacks.RemoteStack
import com.torlavan.okogit.stacks.RemoteVersion
import com.torlavan.okogit.stacks.StackKind
import com.torlavan.okogit.stacks.StackKindRegistry
import com.torlavan.okogit.stacks.StackSecrets
import com.torlavan.okogit.stacks.StackSnapshot
import com.torlavan.okogit.stacks.StackVault
import com.torlavan.okogit.stacks.UpdateTarget
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.JTable
import javax.swing.JToggleButton
import javax.swing.ListSelectionModel
import kotlin.math.abs

/**
 * Pestaña "Versiones": tabla **componentes × stacks** seleccionados, con una caja de grupo
 * por **categoría** en la barra de herramientas: **Stacks**, **Filtros** y **Update**, más
 * estado del vault, comprobación de divergencia remota y un panel de salida.
 */
class VersionsPanel(private val project: Project) : Disposable {

    /**
     * With no service there are no repo roots. No row is then marked as mine, and sorting falls
     * back to name.
     */
    private val service: OkoGitRepoService? = project.getService(OkoGitRepoService::class.java)

    internal data class Row(
        val key: String,
        val name: String,
        val mine: Boolean,
        val isPlatform: Boolean,
        val localRaw: String?,
        val localNum: Double?,
        val remotes: Map<String, RemoteVersion?>,   // StackId → versión remota (o null)
        val localPath: String? = null,
    )

    // Tabla / modelo
    private var model = ListTableModel<Row>(*noStacksColumns())
    internal val table = JBTable(model).apply {
        showGrid = false
        rowHeight = 22
        selectionModel.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
    }
    private val output = JBTextArea(6, 0).apply { isEditable = false }
    private var outputVisible = false
    private val tableScroll = com.intellij.ui.components.JBScrollPane(table)
    /**
     * Salida colgable: cabecera con **Limpiar** (vacía el texto) y **Ocultar** (la recoge;
     * reaparece sola cuando hay salida nueva).
     */
    private val outputPanel: JPanel =
        JPanel(BorderLayout()).apply {
            val header = JPanel(BorderLayout())
            header.add(JLabel(" Salida"), BorderLayout.WEST)
            val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply { isOpaque = false }
            buttons.add(
                JButton("Limpiar").apply {
                    toolTipText = "Vacía el texto de la salida."
                    addActionListener { output.text = "" }
                },
            )
            buttons.add(
                JButton("Ocultar").apply {
                    toolTipText = "Oculta el panel de salida (reaparece cuando haya salida nueva)."
                    addActionListener { outputVisible = false; applyCenter() }
                },
            )
            header.add(buttons, BorderLayout.EAST)
            add(header, BorderLayout.NORTH)
            add(com.intellij.ui.components.JBScrollPane(output), BorderLayout.CENTER)
        }
    private val centerContainer = JPanel(BorderLayout())

    private val toolbarHost = JPanel(BorderLayout())
    private var toolbarDisposable: Disposable? = null   // se libera en cada rebuild de la barra (no acumula)
    private val onlyDiffCheck = JBCheckBox("Solo diferencias").apply {
        addActionListener { reapplyFilter() }
    }
    private val onlyMineCheck = JBCheckBox("Solo míos").apply {
        addActionListener { reapplyFilter() }
    }

    /** Checkboxes de stacks marcados: la tabla y update-all se acotan a estos. */
    private val selected = linkedSetOf<String>()

    /** Cache: última lectura remota ya obtenida por stack id. */
    private var snapshots: Map<String, StackSnapshot> = emptyMap()
    /** Errores por stack id (stack caído). */
    private var errors: Map<String, String> = emptyMap()
    /** Filas completas (sin filtrar) y stacks de las columnas vigentes, para el clic en celda. */
    private var allRows: List<Row> = emptyList()
    private var columnStacks: List<RemoteStack> = emptyList()
    /**
     * Divergencias DETECTADAS bajo demanda por «Comprobar remoto…», no derivadas de la cache:
     * hace falta un `rsync --dry-run` por componente y stack, contra el servidor, así que no
     * se busca en silencio al refrescar — solo al pedirlo. Clave `stackId to componentKey`,
     * valor los elementos que hay en el remoto y no en el local (vacío si el remoto no tiene
     * nada de sobra para ese componente).
     */
    internal val divergences = HashMap<Pair<String, String>, List<String>>()
    /**
     * Read from background threads and invokeLater callbacks, which must see the value set in
     * dispose().
     */
    @Volatile
    internal var disposed = false
    /** Última lectura pedida: una lectura anterior que termine después no pisa la tabla. */
    private var refreshSeq = 0

    // --- Renderers / celdas -------------------------------------------------------------------

    /** Celdas de stack: colorea según la marca del texto (✓ igual, ⚠ distinta, resto gris). */
    private val stateRenderer = object : ColoredTableCellRenderer() {
        override fun customizeCellRenderer(
            table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int
        ) {
            val text = value?.toString() ?: ""
            val attrs = when {
                text.startsWith("⚠") -> SimpleTextAttributes.ERROR_ATTRIBUTES
                text.startsWith("✓") -> SimpleTextAttributes.GRAYED_ATTRIBUTES
                else -> SimpleTextAttributes.GRAYED_ITALIC_ATTRIBUTES
            }
            append(text, attrs)
        }
    }

    private val compRenderer = object : ColoredTableCellRenderer() {
        override fun customizeCellRenderer(
            table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int
        ) {
            val text = value?.toString() ?: ""
            // Without a matching row, the text is drawn with default attributes.
            val r = rowAt(table, row) ?: return append(text)
            val attrs = when {
                r.isPlatform -> SimpleTextAttributes.GRAY_BOLD_ATTRIBUTES
                r.mine       -> SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES
                else         -> SimpleTextAttributes.REGULAR_ATTRIBUTES
            }
            append(text, attrs)
        }
    }

    init {
        // With no output yet, the table fills the center.
        applyCenter()   // sin salida al inicio: la tabla llena el panel
    }

    val component: JComponent = JPanel(BorderLayout()).apply {
        add(toolbarHost, BorderLayout.NORTH)
        add(centerContainer, BorderLayout.CENTER)
    }

    /**
     * This runs after every field above is initialized. The click handler and refresh() use the
     * table, renderers and filters declared earlier.
     */
    init {
        table.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                onTableClicked(e)
            }
        })
        rebuildToolbar()
        refresh()
    }

    /**
     * Centro: tabla sola, o tabla sobre salida con separador arrastrable si la salida está
     * visible. Siempre dentro del contenedor; solo cambia el árbol interior.
     */
    private fun applyCenter() {
        centerContainer.removeAll()
        val content: Component = if (outputVisible) {
            JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScroll, outputPanel).apply { resizeWeight = 0.7 }
        } else {
            tableScroll
        }
        centerContainer.add(content, BorderLayout.CENTER)
        centerContainer.revalidate()
        centerContainer.repaint()
    }

    /** Stacks remotos definidos en el proyecto (vía [StackStore]). */
    private fun stacks(): List<RemoteStack> = StackStore.all(project)

    // --- Toolbar: stacks (checkboxes que recargan la tabla al marcar), filtros y update-all ----

    private fun rebuildToolbar() {
        val stacks = stacks()
        // Mantén la selección solo de stacks que aún existen.
        selected.retainAll(stacks.map { it.id }.toSet())
        // Libera los componentes de la barra anterior para que los rebuilds no se acumulen.
        toolbarDisposable?.let { Disposer.dispose(it) }
        val td = Disposer.newDisposable("OkoGit VersionsPanel toolbar")
        toolbarDisposable = td

        val bar = JPanel(WrapLayout(FlowLayout.LEFT, 4, 2))
        val ps = OkoGitLocalSettings.getInstance(project)

        // Caja 1 — Stacks remotos (checkboxes etiquetados; marcar recarga la tabla).
        if (stacks.isEmpty()) {
            bar.add(JLabel("  (define stacks en Configuración)"))
        } else {
            val stacksGroup = GroupBox(project, td, "stacks", "Stacks")
            // Botón toggle: todos marcados ↔ ninguno (una sola intención, estado visual).
            val allIds = stacks.map { it.id }
            // An empty id list never counts as all selected.
            val allOn = allIds.isNotEmpty() && selected.containsAll(allIds)
            val toggleAll = JToggleButton(if (allOn) "Ninguno" else "Todos").apply {
                isSelected = allOn
                toolTipText = "Marca o desmarca todos los stacks a la vez."
                addActionListener {
                    if (isSelected) selected.addAll(allIds) else selected.clear()
                    refresh()
                }
            }
            stacksGroup.add(toggleAll)
            stacks.forEach { s ->
                val h = ps.healthOf(s.id)
                // Semáforo de salud (lectura · actualización).
                val dotR = when {
                    h == null -> "⚪"
                    h.ok      -> "🟢"
                    else      -> "🔴"
                }
                val dotU = when {
                    h == null -> "⚪"
                    h.okUpdate -> "🟢"
                    else       -> "🔴"
                }
                val lock = if (s.useVault) "🔒" else "🔑"
                val canales = buildList {
                    if (s.apiUrl.isNotBlank()) add("API")
                    if (s.sshHost.isNotBlank()) add("SSH")
                }.joinToString("+").ifEmpty { "—" }
                val cb = JBCheckBox("$lock $dotR$dotU ${displayName(s, stacks)}").apply {
                    isSelected = selected.contains(s.id)
                    toolTipText = buildString {
                        append("${s.kindId} · $canales").append("  —  ")
                        append(if (s.useVault) "secreto en vault age" else "secreto en PasswordSafe")
                        if (h != null) {
                            append("\nLectura: ").append(if (h.ok) "OK" else "Fallo")
                                .append(if (h.message.isNotBlank()) " — ${h.message}" else "")
                            append("\nActualización: ").append(if (h.okUpdate) "OK" else "Fallo")
                                .append(if (h.updateMessage.isNotBlank()) " — ${h.updateMessage}" else "")
                        }
                    }
                    addActionListener {
                        if (isSelected) selected.add(s.id) else selected.remove(s.id)
                        refresh()   // marcar/desmarcar sí afecta la tabla, así que recarga
                    }
                }
                stacksGroup.add(cb)
            }
            bar.add(stacksGroup)
        }

        // Caja vault — estado con semáforo y mensaje. Solo si lo usa algún stack o ya existe
        // el fichero. Comprobar el vault lo descifra con age (disco), no la red.
        val anyVaultUse = stacks.any { it.useVault }
        val vaultFileExists = StackVault.vaultFile(project)?.isFile == true
        if (anyVaultUse || vaultFileExists) {
            val vc = ps.vaultCheckOrNull()
            val dot = when {
                vc == null -> "⚪"
                vc.ok      -> "🟢"
                else       -> "🔴"
            }
            bar.add(JLabel("   🔒 Vault:"))
            val vaultLabel = JLabel("$dot ${vc?.message ?: "sin comprobar"}").apply {
                toolTipText = if (vc == null)
                    "Pulsa «Comprobar» para descifrar el vault y conciliar."
                else "${formatTime(vc.checkedAt)} · ${vc.message}"
            }
            bar.add(vaultLabel)
            bar.add(JButton("Comprobar").apply {
                toolTipText = "Descifra el vault y actualiza su estado (opera contra el disco/age)."
                addActionListener { checkVault() }
            })
        }

        // Caja 2 — Filtros de la tabla (locales, no lanzan operaciones).
        val filterGroup = GroupBox(project, td, "filtros", "Filtros")
        filterGroup.add(onlyMineCheck)
        filterGroup.add(onlyDiffCheck)
        bar.add(filterGroup)

        // Caja 3 — Update: solo si algún stack seleccionado admite actualización.
        val sel = stacks.filter { selected.contains(it.id) }
        if (sel.isNotEmpty()) {
            val kind = activeKind(sel)
            // The Update box appears if at least one selected stack can be updated under the
            // active kind.
            if (sel.any { kind.canUpdate(it) }) {
                val updGroup = GroupBox(project, td, "update", "Update")
                fun btn(label: String, tip: String, action: () -> Unit) =
                    JButton(label).apply { toolTipText = tip; addActionListener { action() } }
                updGroup.add(btn("Actualizar",
                    "Despliega el componente seleccionado (uno) en los stacks que lo admitan.") {
                    updateOne()
                })
                updGroup.add(btn("Selección",
                    "Despliega los componentes SELECCIONADOS (multiselección) en los stacks que lo admitan, aunque coincidan en versión.") {
                    updateSelected()
                })
                updGroup.add(btn("Desfasados",
                    "Despliega todos los componentes DESFASADOS (versión distinta) en los stacks que admitan actualización.") {
                    updateAllOutdated()
                })
                updGroup.add(btn("Todo",
                    "Despliega TODOS los componentes locales (aunque coincidan) — fuerza el redepliegue completo.") {
                    updateAll()
                })
                // Despliegue limpio: --delete sobre lo seleccionado, con confirmación previa.
                updGroup.add(btn("Despliegue limpio…",
                    "Despliega los componentes SELECCIONADOS con --delete: el remoto queda EXACTAMENTE igual que el local. " +
                        "Avisa con la lista exacta antes de borrar nada que solo exista en el remoto.") {
                    cleanDeploySelected()
                })
                bar.add(updGroup)
            }
        }
        // «Refrescar» afecta a la tabla (no a un stack): suelto a la derecha tras la caja Update.
        bar.add(JButton("Refrescar").apply {
            toolTipText = "Consulta las versiones de los stacks seleccionados (opera contra la red)."
            addActionListener { refresh() }
        })
        // Caja remoto — comprobar qué hay en el remoto que NO existe en el local (lo que
        // «Despliegue limpio…» retiraría). Aparte del «Refrescar»: es una operación cara
        // (un rsync --dry-run por componente y stack), así que solo se lanza cuando se pide.
        if (sel.isNotEmpty()) {
            val kind = activeKind(sel)
            if (sel.any { kind.canCheckDivergence(it) }) {
                bar.add(JButton("Comprobar remoto…").apply {
                    toolTipText = "Para cada componente mostrado, comprueba qué hay en el remoto " +
                        "que no existe en el local (lo que retiraría «Despliegue limpio…»), sin " +
                        "desplegar ni borrar nada. Operación cara — un rsync --dry-run por " +
                        "componente y stack, uno detrás de otro por SSH — pulsa solo cuando lo " +
                        "necesites. Marca con 🗑 los que tengan algo de sobra; clic en la celda " +
                        "para ver el detalle."
                    addActionListener { checkDivergence() }
                })
            }
        }
        // «Configurar…» a la derecha: lleva a Ajustes → OkoGit → Este proyecto.
        bar.add(JButton("Configurar…").apply {
            toolTipText = "Definir stacks remotos y credenciales (Ajustes → OkoGit → Este proyecto)."
            addActionListener { ShowSettingsUtil.getInstance().showSettingsDialog(project, OkoGitProjectConfigurable::class.java) }
        })
        toolbarHost.removeAll()
        toolbarHost.add(bar, BorderLayout.CENTER)
        toolbarHost.revalidate()
        toolbarHost.repaint()
    }

    private fun selectedRows(): List<Row> =
        table.selectedRows.toList().mapNotNull { rowAt(table, it) }

    /** «Actualizar»: el componente seleccionado (exactamente uno). */
    private fun updateOne() {
        val rows = selectedRows()
        if (rows.isEmpty()) {
            Messages.showInfoMessage(project, "Selecciona un componente en la tabla.", "OkoGit: actualizar")
            return
        }
        if (rows.size > 1) {
            Messages.showInfoMessage(project, "Hay varios seleccionados; usa «Selección» para desplegar todos.", "OkoGit: actualizar")
            return
        }
        runUpdate(rows, onlyDiffering = false, title = "«${rows.first().name}»")
    }

    /** «Selección»: los componentes seleccionados (multiselección). */
    private fun updateSelected() {
        val rows = selectedRows()
        if (rows.isEmpty()) {
            Messages.showInfoMessage(project, "Selecciona uno o más componentes en la tabla.", "OkoGit: actualizar")
            return
        }
        runUpdate(rows, onlyDiffering = false, title = "los componentes seleccionados")
    }

    /** «Desfasados»: todos los componentes con versión distinta a la local. */
    private fun updateAllOutdated() = runUpdate(allRows, onlyDiffering = true, title = "los componentes desfasados")

    /** «Todo»: todos los componentes locales, aunque coincidan. */
    private fun updateAll() = runUpdate(allRows, onlyDiffering = false, title = "TODOS los componentes")

    /**
     * «Despliegue limpio…»: sobre los componentes SELECCIONADOS, fuerza el estado del remoto
     * al del local borrando lo que sobre (--delete). Pide confirmación antes, como el resto
     * de despliegues.
     */
    private fun cleanDeploySelected() {
        val rows = selectedRows()
        if (rows.isEmpty()) {
            Messages.showInfoMessage(project, "Selecciona uno o más componentes en la tabla.", "OkoGit: despliegue limpio")
            return
        }
        runUpdate(rows, onlyDiffering = false,
            title = "los componentes seleccionados (LIMPIO — se borrará lo que sobre en el remoto)", clean = true)
    }

    /**
     * «Comprobar remoto…»: pregunta la divergencia REMOTO-LOCAL de cada componente mostrado
     * en cada stack seleccionado que lo admita (un `rsync --dry-run` por componente y stack) y
     * guarda el resultado en [divergences] para marcar las celdas con 🗑 — sin desplegar ni
     * borrar nada. Operación cara, por eso va tras una confirmación explícita con el número de
     * operaciones que va a involucrar.
     */
    private fun checkDivergence() {
        val sel = stacks().filter { selected.contains(it.id) }
        val kind = activeKind(sel)
        val capable = sel.filter { kind.canCheckDivergence(it) }
        if (capable.isEmpty()) {
            Messages.showInfoMessage(project, "Ningún stack seleccionado admite comprobar divergencia.", "OkoGit: comprobar remoto")
            return
        }
        // Only rows with a local version are checked. The platform row is excluded.
        val candidates = allRows.filter { !it.isPlatform && it.localRaw != null }
        if (candidates.isEmpty()) {
            Messages.showInfoMessage(project, "No hay componentes locales que comprobar.", "OkoGit: comprobar remoto")
            return
        }
        // This is one rsync run per stack and component. For example, 3 stacks × 10 components
        // gives 30 checks, run one after another.
        val total = capable.size * candidates.size
        val answer = Messages.showYesNoDialog(project,
            "Vas a comprobar divergencia de ${candidates.size} componente(s) en ${capable.size} stack(s) " +
                "($total comprobación(es) en total). Es una operación cara — un rsync --dry-run por componente " +
                "y stack, uno detrás de otro por SSH — y puede tardar. ¿Continuar?",
            "OkoGit: comprobar remoto", Messages.getQuestionIcon())
        if (answer != Messages.YES) return

        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: comprobando remoto…", true) {
            /** Resultados de esta corrida; se publican en [divergences] desde el hilo de UI. */
            private val found = HashMap<Pair<String, String>, List<String>>()

            override fun run(indicator: ProgressIndicator) {
                indicator.isIndeterminate = false
                log("— Comprobar remoto: ${capable.size} stack(s), $total comprobación(es) —")
                var done = 0
                for (s in capable) {
                    for (r in candidates) {
                        // Cancel is checked before each pair. `return` skips the closing log line.
                        if (indicator.isCanceled) { log("⏹ cancelado"); return }
                        indicator.text = "Comprobando ${r.name} en ${s.name}…"
                        try {
                            val extra = kind.checkDivergence(project, s, r.key)
                                ?: throw IllegalStateException("no se pudo comprobar")
                            // An empty result is stored as well. It replaces any earlier list for
                            // that stack and component, which removes a stale 🗑 mark.
                            found[s.id to r.key] = extra
                            if (extra.isNotEmpty()) log("🗑 ${s.name} · ${r.name}: ${extra.size} elemento(s) de sobra")
                        } catch (e: Exception) {
                            log("✗ ${s.name} · ${r.name}: ${e.message ?: e}")
                        }
                        done++
                        indicator.fraction = done.toDouble() / total
                    }
                }
                log("— Comprobación terminada —")
            }

            override fun onFinished() {
                // onFinished also runs after a cancel or a failure. Whatever was found up to that
                // point is published here, on the UI thread. `divergences` is only written from
                // this thread.
                if (disposed) return
                divergences.putAll(found)
                table.repaint()
            }
        })
    }

    /**
     * Despliega los componentes indicados a la versión local en cada stack seleccionado que
     * admita update. **Confirma primero** (operación que escribe en remoto). Compartido por
     * «Actualizar», «Selección», «Desfasados», «Todo» y «Despliegue limpio…».
     * [clean] = despliegue limpio (--delete): además de desplegar, el remoto borra lo que el
     * local ya no tiene.
     */
    private fun runUpdate(rows: List<Row>, onlyDiffering: Boolean, title: String, clean: Boolean = false) {
        val sel = stacks().filter { selected.contains(it.id) }
        val kind = activeKind(sel)
        // Selected stacks the active kind cannot update are skipped without a message. Only when
        // none remain is the user told.
        val stacks = sel.filter { kind.canUpdate(it) }
        if (stacks.isEmpty()) {
            Messages.showInfoMessage(project, "Ningún stack seleccionado admite actualización.", "OkoGit: actualizar")
            return
        }
        // Candidatos: filas pedidas con versión local conocida (las solo-remotas no tienen
        // contra qué desplegar). Por stack, los que hay que desplegar (todos, o solo desfasados).
        val candidates = rows.filter { !it.isPlatform && it.localRaw != null }
        if (candidates.isEmpty()) {
            Messages.showInfoMessage(project, "No hay componentes locales que desplegar.", "OkoGit: actualizar")
            return
        }
        val plan: List<Pair<RemoteStack, List<UpdateTarget>>> = stacks.mapNotNull { s ->
            val targets = candidates
                .filter { r ->
                    val rv = r.remotes[s.id]
                    // With onlyDiffering, a stack where the component is missing (rv == null)
                    // counts as outdated. The component is then deployed there as well.
                    !onlyDiffering || rv == null || !versionsEqual(r.localNum, rv.versionNum, r.localRaw, rv.versionRaw)
                }
                .map { UpdateTarget(it.key, it.name, it.localRaw) }
            // Stacks with nothing to deploy are left out of the plan. An empty plan means
            // everything is up to date.
            if (targets.isEmpty()) null else s to targets
        }
        if (plan.isEmpty()) {
            Messages.showInfoMessage(project, "Nada que actualizar (ya está al día).", "OkoGit: actualizar")
            return
        }
        val totalComps = plan.sumOf { it.second.size }

        val detalle = plan.joinToString("\n") { (s, t) -> "  • ${s.name}: ${t.size} componente(s)" }
        val ok = Messages.showYesNoDialog(
            project,
            "Desplegar $title a tu versión local ($totalComps en total):\n$detalle",
            "OkoGit: actualizar", Messages.getQuestionIcon(),
        )
        if (ok != Messages.YES) return

        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: desplegando…", true) {
            /** Componentes desplegados con --delete en esta corrida (para refrescar las divergencias). */
            private val cleaned = HashSet<Pair<String, String>>()

            override fun run(indicator: ProgressIndicator) {
                indicator.isIndeterminate = false
                log("— Despliegue: ${plan.size} stack(s), $totalComps componente(s) —")
                // Progreso por stack; cada línea de salida se muestra en text2.
                var doneStacks = 0
                for ((s, targets) in plan) {
                    // `break` rather than `return`, so "Despliegue terminado" is still logged
                    // after a cancel. Progress advances once per stack.
                    if (indicator.isCanceled) { log("⏹ cancelado"); break }
                    indicator.text = "Actualizando ${s.name} (${targets.size})…"
                    try {
                        val secrets = StackSecrets.get(project, s)
                        val result = kind.update(project, s, secrets, targets, clean) { line ->
                            indicator.text2 = line
                            log(line)
                        }
                        if (clean) {
                            // Only components whose outcome is ok lose their 🗑 mark. Failed ones
                            // keep their divergence entry.
                            result.outcomes.filter { it.ok }.forEach { cleaned += s.id to it.componentKey }
                        }
                    } catch (e: Exception) {
                        log("✗ ${s.name}: ${e.message ?: e}")
                    }
                    doneStacks++
                    indicator.fraction = doneStacks.toDouble() / plan.size
                }
                log("— Despliegue terminado —")
            }

            override fun onFinished() {
                // Lo desplegado en modo limpio deja de divergir: sus marcas 🗑 quedan obsoletas.
                if (disposed) return
                // Marks are removed before refresh() so the rebuilt cells do not show them.
                cleaned.forEach { divergences.remove(it) }
                refresh()
            }
        })
    }

    /** Descifra el vault y concilia en segundo plano; opera contra el vault (age). */
    private fun checkVault() {
        // The stack list is read on the calling thread before the work is handed to the pooled
        // thread.
        val stacks = stacks().map { it.copyStack() }
        ApplicationManager.getApplication().executeOnPooledThread {
            val diag = StackVault.diagnose(project)
            val report = if (diag.decrypted)
                StackVault.reconcile(stacks, diag.vaultSecretNames.toSet())
            else emptyList()
            val bad = report.count {
                it.kind == StackVault.ReconcileKind.BROKEN ||
                    it.kind == StackVault.ReconcileKind.ORPHAN
            }
            // The check is ok only when age is available, the vault decrypts, and no entry is
            // BROKEN or ORPHAN.
            val ok = diag.ageAvailable && diag.decrypted && bad == 0
            val message = when {
                !diag.ageAvailable -> "age no disponible"
                !diag.decrypted    -> diag.errorMessage ?: "no se pudo leer el vault"
                bad > 0            -> "$bad incidencia(s) · ${diag.vaultSecretNames.size} secretos"
                else               -> "${diag.vaultSecretNames.size} secretos · ${diag.recipients.size} destinatarios"
            }
            ApplicationManager.getApplication().invokeLater {
                if (disposed) return@invokeLater
                OkoGitLocalSettings.getInstance(project).setVaultCheck(ok, message, diag.vaultSecretNames.size)
                log("🔒 Vault: $message")
                report.filter {
                    it.kind == StackVault.ReconcileKind.BROKEN ||
                        it.kind == StackVault.ReconcileKind.ORPHAN
                }.forEach { log("   ⚠ ${it.name}: ${if (it.kind == StackVault.ReconcileKind.BROKEN) "useVault pero NO está en el vault (usa keychain)" else "huérfano (secreto en el vault sin stack)"}") }
                // The toolbar is rebuilt so the vault label shows the state just stored.
                rebuildToolbar()   // refresca la caja + etiqueta del estado
            }
        }
    }

    private fun formatTime(ts: Long): String =
        java.text.SimpleDateFormat("dd/MM HH:mm").format(java.util.Date(ts))

    /**
     * Refresca la tabla contra la **versión local** (vía la [StackKind] elegida): lee el
     * local y los snapshots remotos de los stacks seleccionados, fusiona los componentes y construye las filas/columnas.
     */
    fun refresh() {
        // The toolbar is rebuilt before the remote read, so checkbox and vault state show at once.
        // It is rebuilt again once health results arrive.
        rebuildToolbar()   // reflejar marcado de stacks + estado del vault al instante
        // The selection is read here on the UI thread. The background job only uses this list and
        // never reads `selected`.
        val sel = stacks().filter { selected.contains(it.id) }
        val seq = ++refreshSeq
        ApplicationManager.getApplication().executeOnPooledThread {
            val kind = activeKind(sel)
            val localComps = kind.localComponents(project)
            val localPlatform = kind.localPlatformVersion(project)
            // Trailing slashes are removed on both sides, so "/a/b/" and "/a/b" match. The same
            // trimming is used for `mine` and for the sort by repo order.
            val repoRoots = service?.orderedNodesRaw()?.map { it.repo.root.path.trimEnd('/') }?.toHashSet() ?: HashSet()
            val repoOrder = service?.orderedNodes()?.withIndex()?.associate { it.value.repo.root.path.trimEnd('/') to it.index }
                ?: emptyMap()
            val newSnap = LinkedHashMap<String, StackSnapshot>()
            val newErr = LinkedHashMap<String, String>()
            // Stacks are read one at a time. A failing stack only fills `newErr` and does not stop
            // the others.
            sel.forEach { s ->
                try { newSnap[s.id] = kind.readVersion(project, s, StackSecrets.get(project, s)) }
                catch (e: Exception) { newErr[s.id] = e.message ?: e.toString() }
            }

            // Snapshots, errors and the model are replaced only here, on the UI thread. After
            // dispose nothing is applied.
            ApplicationManager.getApplication().invokeLater {
                if (disposed || seq != refreshSeq) return@invokeLater
                snapshots = newSnap
                errors = newErr
                applyModel(kind, localComps, localPlatform, repoRoots, repoOrder, sel)
                // Cachea la salud de cada stack (semáforo lectura/actualización);
                // on-demand, se actualiza cada vez que se analiza.
                val ps = OkoGitLocalSettings.getInstance(project)
                sel.forEach { s ->
                    errors[s.id]?.let { msg -> ps.setHealth(s.id, false, msg); return@forEach }
                    newSnap[s.id]?.let { snap -> ps.setHealth(s.id, true, "${snap.components.size} componentes") }
                }
                rebuildToolbar() // refresca los puntitos del semáforo por stack
                sel.forEach { s -> errors[s.id]?.let { log("✗ ${s.name}: $it") } }
            }
        }
    }

    /**
     * Nombre a mostrar para el stack en cabeceras/checkboxes: el `name` tal cual, salvo que
     * se repita entre los [among] — entonces añade un sufijo `·#XXXX` (primeros 4 del id)
     * para distinguirlos sin pedir nombres únicos. Sin colisión se muestra solo el `name`.
     */
    private fun displayName(s: RemoteStack, among: List<RemoteStack>): String =
        if (among.count { it.name == s.name } > 1) "${s.name} ·#${s.id.take(4)}" else s.name

    /**
     * Tipo de stack «activo»: el del primer stack **seleccionado** que se resuelva (su
     * `kindId`); si no, el primero que tenga componentes locales; por último, el tipo por
     * defecto. Define columnas, fila-plataforma y acciones para la vista entera.
     */
    private fun activeKind(sel: List<RemoteStack>): StackKind =
        sel.firstNotNullOfOrNull { StackKindRegistry.byId(it.kindId) }
            ?: StackKindRegistry.all().firstOrNull { it.localComponents(project).isNotEmpty() }
            ?: StackKindRegistry.default()

    /** Construye columnas + filas a partir de la versión **local** y los stacks seleccionados. */
    private fun applyModel(kind: StackKind, localComps: List<com.torlavan.okogit.stacks.Component>, localPlatform: String?,
                           repoRoots: Set<String>, repoOrder: Map<String, Int>,
                           sel: List<RemoteStack>) {
        allRows = buildRows(kind, localComps, localPlatform, repoRoots, repoOrder, sel)
        columnStacks = sel
        val cols = columns(sel)
        // A new model is built on every load because the column set follows the selected stacks.
        // Swapping the table model rebuilds the table's columns, which drops their renderers, so
        // renderers must be set again after this.
        model = ListTableModel<Row>(*cols)
        table.model = model
        model.items = filtered(allRows)
        renderers(sel.size)
    }

    /**
     * Only the visible rows change. Columns and renderers stay as built in applyModel.
     */
    private fun reapplyFilter() { model.items = filtered(allRows) }

    /**
     * "Solo míos" still keeps the platform row. "Solo diferencias" uses rowDiffers, which the
     * platform row also goes through.
     */
    private fun filtered(all: List<Row>): List<Row> =
        all.filter { r ->
            !(onlyMineCheck.isSelected && !r.mine && !r.isPlatform) &&
                !(onlyDiffCheck.isSelected && !rowDiffers(r))
        }

    /** ¿La fila tiene alguna celda de stack distinta a la versión local? */
    private fun rowDiffers(r: Row): Boolean =
        r.remotes.values.any { rv ->
            when {
                // A stack without the component counts as a difference only when there is a local
                // version. A remote version with no local one always counts as a difference.
                rv == null    -> r.localRaw != null
                r.localRaw == null -> true
                else          -> !versionsEqual(r.localNum, rv.versionNum, r.localRaw, rv.versionRaw)
            }
        }

    /**
     * Filas: componentes locales ∪ los existentes en cualquier stack seleccionado (p. ej. uno
     * antiguo aún desplegado). Cada celda muestra la versión de ese stack o `—` si el
     * componente no está desplegado ahí. Una fila de **plataforma** va arriba (versión local
     * vs la de cada stack).
     */
    private fun buildRows(kind: StackKind, localComps: List<com.torlavan.okogit.stacks.Component>, localPlatform: String?,
                          repoRoots: Set<String>, repoOrder: Map<String, Int>,
                          sel: List<RemoteStack>): List<Row> {
        val localByKey = localComps.associateBy { it.key }
        val rows = mutableListOf<Row>()

        // Fila-plataforma (si el tipo tiene una): local vs cada stack.
        val platformLabel = kind.platformLabel
        if (platformLabel != null) {
            val remotes = sel.associate { s ->
                s.id to snapshots[s.id]?.platformVersion?.let { v ->
                    RemoteVersion(versionRaw = v, versionNum = v.toDoubleOrNull())
                }
            }
            // The platform row is added only if there is a local version or at least one stack
            // reports one.
            if (localPlatform != null || remotes.values.any { it != null })
                rows += Row(UpdateTarget.PLATFORM, platformLabel, false, true,
                    localPlatform, localPlatform?.toDoubleOrNull(), remotes)
        }

        // Local keys come first, then keys found only on a remote. Duplicates are dropped. The
        // final order comes from the sort below.
        val keys = LinkedHashSet<String>()
        keys += localComps.map { it.key }
        sel.forEach { s -> snapshots[s.id]?.components?.keys?.let { keys += it } }

        rows += keys
            .map { key ->
                val lc = localByKey[key]
                // Propio si su ruta local es la raíz de uno de los repos del proyecto.
                val mine = lc?.localPath?.trimEnd('/')?.let { it in repoRoots } ?: false
                val remotes = sel.associate { s ->
                    s.id to snapshots[s.id]?.components?.get(key)   // null = no desplegado en ese stack
                }
                Row(
                    key = key,
                    name = lc?.name ?: key,
                    mine = mine,
                    isPlatform = false,
                    localRaw = lc?.versionRaw,
                    localNum = lc?.versionNum,
                    remotes = remotes,
                    localPath = lc?.localPath,
                )
            }
            .sortedWith(compareBy<Row> { !it.mine }.thenBy { repoOrder[it.localPath?.trimEnd('/')] ?: Int.MAX_VALUE }.thenBy { it.name })
        return rows
    }

    /** Igualdad de versiones: numérica si ambas lo son, si no por texto sin espacios. */
    private fun versionsEqual(localNum: Double?, remoteNum: Double?, localRaw: String?, remoteRaw: String): Boolean {
        if (localRaw == null) return false
        // If both versions parse as numbers, they are compared with a 1e-9 tolerance. So "1.10"
        // and "1.1" are both 1.1 and count as equal. "2.0.1" does not parse, so it is compared as
        // trimmed text instead. With no local version the result is never equal.
        if (localNum != null && remoteNum != null) return abs(localNum - remoteNum) < 1e-9
        return localRaw.trim() == remoteRaw.trim()
    }

    /**
     * Texto de la celda de un stack: marca (✓ igual, ⚠ distinta, • sin local), versión remota,
     * `(off)` si el stack la declara deshabilitada y 🗑 si «Comprobar remoto…» halló sobrantes.
     */
    internal fun cellText(r: Row, stackKey: String): String {
        // A stack without the component shows "—" whatever the local state. Only present remotes
        // get a mark.
        val rv = r.remotes[stackKey] ?: return "—"
        // Only an explicit false shows "(off)". A null `enabled` does not.
        val off = if (rv.enabled == false) " (off)" else ""
        val mark = when {
            r.localRaw == null -> "•"
            versionsEqual(r.localNum, rv.versionNum, r.localRaw, rv.versionRaw) -> "✓"
            else -> "⚠"
        }
        // The divergence key is the stack id paired with the component key, the same pair used
        // when checking and cleaning.
        val trash = if (divergences[stackKey to r.key]?.isNotEmpty() == true) " 🗑" else ""
        return "$mark ${rv.versionRaw}$off$trash"
    }

    private fun noStacksColumns(): Array<ColumnInfo<Row, *>> = arrayOf(
        object : ColumnInfo<Row, String>("Componente") {
            override fun valueOf(r: Row): String = r.name
        },
    )

    /** Texto del componente: `⚙` para la plataforma, `★` para los míos. */
    private fun compText(r: Row): String = when {
        r.isPlatform -> "⚙ ${r.name}"
        r.mine       -> "★ ${r.name}"
        else         -> r.name
    }

    private fun columns(sel: List<RemoteStack>): Array<ColumnInfo<Row, *>> {
        val cols = mutableListOf<ColumnInfo<Row, *>>()
        cols += object : ColumnInfo<Row, String>("Componente") {
            override fun valueOf(r: Row): String = compText(r)
        }
        // Columna-origen: marca ★ los componentes de un repo propio.
        cols += object : ColumnInfo<Row, String>("Origen") {
            override fun valueOf(r: Row) = if (r.mine) "★" else ""
        }
        sel.forEach { s ->
            val key = s.id
            // A stack whose read failed gets ⚠ in its header, and its cells show "—".
            val title = displayName(s, sel).let { if (errors.containsKey(key)) "$it ⚠" else it }
            cols += object : ColumnInfo<Row, String>(title) {
                override fun valueOf(r: Row): String = cellText(r, key)
            }
        }
        return cols.toTypedArray()
    }

    private fun renderers(stackCount: Int) {
        table.columnModel.getColumn(0).cellRenderer = compRenderer
        // Column layout is fixed: 0 is Componente, 1 is Origen, and from 2 on there is one column
        // per selected stack, in the order of `sel`. The click handler relies on this through `c -
        // 2`.
        for (i in 2 until 2 + stackCount) table.columnModel.getColumn(i).cellRenderer = stateRenderer
    }

    // --- Tabla: filas y clics ------------------------------------------------------------------

    /** Fila de la tabla bajo el índice de vista [viewRow], o null si fuera de rango. */
    internal fun rowAt(t: JTable, viewRow: Int): Row? {
        // Returns null if the table holds another kind of model. The view row index is used
        // directly as the model index.
        val m = t.model as? ListTableModel<Row> ?: return null
        return if (viewRow in 0 until m.rowCount) m.getItem(viewRow) else null
    }

    /**
     * Clic sobre la celda de un stack: muestra el detalle de lo que SOBRA en el remoto
     * (lo que «Despliegue limpio…» retiraría), leído de [divergences]. Solo desde una celda
     * con algo de sobra — el resto no hace nada.
     */
    internal fun onTableClicked(e: MouseEvent) {
        val r = table.rowAtPoint(e.point)
        // Model index: the user may have dragged the columns into another order.
        val c = table.convertColumnIndexToModel(table.columnAtPoint(e.point))
        // Clicks outside a row, or on the Componente or Origen columns, are ignored.
        if (r < 0 || c < 2) return   // columnas de stack = 2..
        val row = rowAt(table, r) ?: return
        // `columnStacks` is in the same order as the stack columns, so column index minus 2 gives
        // the stack. Indexes past the end return null and the click is ignored.
        val stack = columnStacks.getOrNull(c - 2) ?: return
        // Only a cell with a non-empty divergence list opens the dialog.
        val extra = divergences[stack.id to row.key]?.takeIf { it.isNotEmpty() } ?: return
        showDivergenceDialog(row, stack, extra)
    }

    private fun showDivergenceDialog(row: Row, stack: RemoteStack, extra: List<String>) {
        Messages.showMessageDialog(
            project,
            "El remoto de «${stack.name}» tiene ${extra.size} elemento(s) que el local de " +
                "«${row.name}» no tiene:\n\n" +
                extra.joinToString("\n") { "• $it" } +
                "\n\n«Despliegue limpio…» los retiraría.",
            "OkoGit: divergencia — ${row.name} en ${stack.name}",
            Messages.getWarningIcon(),
        )
    }

    internal fun log(line: String) {
        ApplicationManager.getApplication().invokeLater {
            if (disposed) return@invokeLater
            // Can be called from any thread. The text is appended on the UI thread, and a hidden
            // output panel is opened again.
            if (!outputVisible) { outputVisible = true; applyCenter() }
            output.append(line.trimEnd() + "\n")
        }
    }

    override fun dispose() {
        // Set first so that pending UI callbacks from running tasks stop doing anything.
        disposed = true
        // Libera los recursos de la barra de herramientas actual.
        toolbarDisposable?.let { Disposer.dispose(it) }
        toolbarDisposable = null
    }
}
