package com.torlavan.okogit.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import com.torlavan.okogit.git.OkoGitConfigSync
import com.torlavan.okogit.git.RepoHierarchy
import com.torlavan.okogit.git.SubmoduleBranch
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.services.RepoStatus
import com.torlavan.okogit.settings.OkoGitSettings
import com.torlavan.okogit.util.GitCli

import git4idea.repo.GitRepository

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

/**
 * Panel de estado de OkoGit.
 *
 * Tabla repo ↔ rama ↔ cambios ↔ ↑/↓ ↔ puntero, dos grupos de botones («Operaciones» sobre los
 * repos y «Configuración» de OkoGit) y una **consola con la salida** de esas operaciones.
 *
 * El detached se arregla con [attachDetached] (checkout de **su rama**), no con
 * `git submodule update`.
 */
class StatusDashboardPanel(private val project: Project) : Disposable {

    /** Fila = nodo + estado + nº de cambios locales + si su puntero está desalineado. */
    private data class Row(val node: RepoHierarchy.Node, val status: RepoStatus, val dirty: Int,
                           val misaligned: Boolean)

    private val service: OkoGitRepoService? = project.getService(OkoGitRepoService::class.java)
    private val model = ListTableModel<Row>(*columns())
    private val table = JBTable(model).apply {
        /**
         * Single selection, as no action here works on a selected set.
         */
        showGrid = false; rowHeight = 22; selectionModel.selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION
    }
    /** Salida de las operaciones (push/pull/attach/alinear…), cada una etiquetada al repo. */
    private val output = JBTextArea(6, 0).apply { isEditable = false }

    /**
     * Guard post-dispose: se activa en [dispose]. Los callbacks encolados vía `invokeLater`
     * (en `refresh()`, `log()` y al acabar cada tarea de fondo) lo comprueban para no tocar el
     * panel ya destruido.
     */
    @Volatile private var disposed = false
    /**
     * Only sets the flag: queued background tasks keep running git, they just stop updating the
     * UI.
     */
    override fun dispose() { disposed = true }

    val component: JComponent

    init {
        // Barra en 2 grupos etiquetados: «Operaciones» (estado y ramas de los repos) y
        // «Configuración» (sincronización de la configuración de OkoGit).
        val toolbar = JPanel(WrapLayout(FlowLayout.LEFT, 4, 2))

        val repoOps = GroupBox(project, this, "operaciones", "Operaciones")

        // «Refrescar» hace fetch de todo el árbol y luego recalcula; si el fetch está desactivado
        // en ajustes, solo recalcula.
        repoOps.add(JButton("Refrescar").apply {
            toolTipText = "Trae refs del remoto (git fetch) y recalcula el estado de todos los repos " +
                    "(léelo antes de cerrar una fase). Si el fetch está desactivado en ajustes, solo recalcula."
            addActionListener { refreshWithFetch() }
        })
        repoOps.add(JButton("Push").apply {
            toolTipText = "git push en todos los repos con commits sin subir (↑)."
            addActionListener { pushAll() }
        })
        repoOps.add(JButton("Pull").apply {
            toolTipText = "git pull en todos los repos con commits por traer (↓)."
            addActionListener { pullAll() }
        })
        repoOps.add(JButton("Enganchar a su rama").apply {
            // Aviso explícito: esto MUEVE los detached a la PUNTA de su rama, lo que DESHACE un
            // retroceso deliberado. Si se quiere conservar el commit, mejor crear una rama sobre él.
            // Tooltip HTML para wrapear.
            toolTipText = "<html>Saca de detached los submódulos: <b>checkout de su rama configurada</b> " +
                    "(la de <code>.gitmodules</code>, o la de por defecto del remoto).<br>" +
                    "<b>Ojo: mueve el submódulo a la punta de esa rama</b>, así que deshace un retroceso " +
                    "deliberado (p. ej. un core fijado a un tag antiguo). Si quieres conservar el commit " +
                    "actual y estar en rama, crea una rama sobre él (pestaña del repo → clic derecho en la " +
                    "ref → «Crear rama desde…»).</html>"
            addActionListener { attachDetached() }
        })
        repoOps.add(JButton("Alinear punteros").apply {
            toolTipText = "<html>Registra en el superproyecto los punteros de submódulo cambiados: " +
                    "<b>git add</b> + <b>commit</b> con el mensaje fijo configurable.<br>" +
                    "Es el único commit que hace esta lengüeta; el trabajo real se commitea en cada submódulo.</html>"
            addActionListener { alignPointers() }
        })
        repoOps.add(JButton("Sincronizar").apply {
            toolTipText = "<html><b>Alinear punteros + Push coordinado</b>: commitea los punteros en el super " +
                    "(mensaje fijo) y luego <b>git push --recurse-submodules=on-demand</b> (submódulos primero, " +
                    "luego super).<br>Deja todo consistente y publicado en un paso.</html>"
            addActionListener { synchronize() }
        })
        toolbar.add(repoOps)

        // Sincronización de la CONFIGURACIÓN de OkoGit: comprobar el estado + enviar (commit+push
        // solo de eso) + recibir (checkout de solo eso). No toca los repos de desarrollo.
        val configBox = GroupBox(project, this, "config", "Configuración")
        configBox.add(JButton("Comprobar").apply {
            toolTipText = "<html>Hace <b>fetch</b> y comprueba si la configuración de OkoGit está al día, hay " +
                    "que <b>enviarla</b> o hay una <b>nueva en el remoto</b> por recibir.</html>"
            addActionListener { OkoGitConfigSync.check(project) { log(it) } }
        })
        configBox.add(JButton("Enviar").apply {
            toolTipText = "<html>Commitea <b>solo</b> la configuración de OkoGit (.idea/okogit.xml + vault) y " +
                    "hace <b>push</b>. No toca los repos de desarrollo.</html>"
            addActionListener { OkoGitConfigSync.send(project) { log(it) } }
        })
        configBox.add(JButton("Recibir").apply {
            toolTipText = "<html>Trae <b>solo</b> la configuración de OkoGit desde el remoto (fetch + " +
                    "checkout de esos ficheros), <b>sin</b> tocar submódulos ni el puntero del super.</html>"
            addActionListener { OkoGitConfigSync.receive(project) { log(it) } }
        })
        toolbar.add(configBox)

        // Coloreado por el texto de la celda: solo se cambia el `foreground`.
        val stateRenderer = object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(t: JTable, value: Any?, sel: Boolean, foc: Boolean, row: Int, col: Int): Component {
                val c = super.getTableCellRendererComponent(t, value, sel, foc, row, col)
                val text = value?.toString().orEmpty()
                // Selection colour wins; ⚠ is tested before ✓ so a cell holding both shows as
                // misaligned.
                foreground = when {
                    sel -> t.selectionForeground
                    "⚠" in text -> RepoStatusUi.detached   // desalineado
                    "✓" in text -> RepoStatusUi.synced     // limpio / alineado
                    else -> t.foreground
                }
                return c
            }
        }
        // Indices 2 and 4 follow the order of columns(); reordering the columns must update them.
        table.columnModel.getColumn(2).cellRenderer = stateRenderer   // Cambios
        table.columnModel.getColumn(4).cellRenderer = stateRenderer   // Puntero

        component = JPanel(BorderLayout()).apply {
            add(toolbar, BorderLayout.NORTH)
            add(JBScrollPane(table), BorderLayout.CENTER)
            add(JBScrollPane(output), BorderLayout.SOUTH)
        }
        refresh()
    }

    /**
     * «Refrescar» de cabecera: fetch de todo el árbol en segundo plano y, al terminar, recalcula
     * la tabla. Sin servicio, solo recalcula.
     */
    private fun refreshWithFetch() {
        val svc = service
        if (svc != null) {
            // The refresh runs as the fetch callback, after every repo has been fetched.
            svc.fetchAllAsync { refresh() }
        } else {
            refresh()
        }
    }

    /** Recalcula la tabla en segundo plano (status por repo invoca git → fuera del EDT). */
    fun refresh() {
        ApplicationManager.getApplication().executeOnPooledThread {
            val nodes = service?.orderedNodes() ?: emptyList()
            val misaligned = misalignedSubmodulePaths(nodes)
            val rows = nodes.map { n ->
                val st = service!!.status(n.repo)
                // En el repo RAÍZ (depth 0) se excluyen de la cuenta de cambios las rutas de
                // OkoGitConfigSync.EXCLUDE_PATHSPECS.
                val porcelainArgs = mutableListOf("status", "--porcelain")
                // Only the root repo excludes the OkoGit config paths; `--` ends the options so
                // the entries that follow are read as pathspecs.
                if (n.depth == 0) { porcelainArgs.add("--"); porcelainArgs.addAll(OkoGitConfigSync.EXCLUDE_PATHSPECS) }
                val dirty = GitCli.git(n.repo.root.path, *porcelainArgs.toTypedArray(), timeoutMs = 60_000)
                    .stdout.lineSequence().count { it.isNotBlank() }
                Row(n, st, dirty, n.repo.root.path in misaligned)
            }
            // The table model is replaced only on the EDT, and skipped if the panel was disposed
            // while git was running.
            ApplicationManager.getApplication().invokeLater { if (!disposed) model.items = rows }
        }
    }

    /**
     * Rutas absolutas de los submódulos con puntero DESALINEADO (prefijo `+` en
     * `git submodule status`: su carpeta va por un commit distinto al que anota el padre).
     * Es el estado que [alignPointers] resuelve vía `git add`. Solo se consulta por cada repo
     * con hijos; si git falla en un repo, ese repo se omite.
     */
    private fun misalignedSubmodulePaths(nodes: List<RepoHierarchy.Node>): Set<String> {
        val out = HashSet<String>()
        for (p in nodes.filter { it.isParent }) {
            // Trailing slashes are stripped so "$base/$rel" never doubles them; the result must
            // equal a child's `root.path` for the lookup in refresh() to match.
            val base = p.repo.root.path.trimEnd('/')
            val st = GitCli.git(base, "submodule", "status", timeoutMs = 60_000)
            // A failing repo is left out, so its submodules show as aligned.
            if (st.exitCode != 0) continue
            for (raw in st.stdout.lineSequence()) {
                if (raw.isEmpty() || raw[0] != '+') continue
                // Each `git submodule status` line is a state char, sha, path and optional
                // describe, so after dropping the `+` and trimming, index 1 is the path; "+abc123
                // libs/core (v1.2)" gives "libs/core". Lines with no second field are skipped.
                val rel = raw.substring(1).trim().split(Regex("\\s+")).getOrNull(1) ?: continue
                out.add("$base/$rel")
            }
        }
        return out
    }

    private fun rows(): List<Row> = model.items

    /** Ejecuta [work] fuera del EDT con barra de progreso y refresca la tabla al acabar. */
    private fun bg(title: String, work: () -> Unit) {
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, title, true) {
            override fun run(indicator: ProgressIndicator) {
                work()
                // Refresh runs only after all work, including failed commands, and refresh()
                // itself moves git calls off the EDT.
                ApplicationManager.getApplication().invokeLater { if (!disposed) refresh() }
            }
        })
    }

    /** Push de todos los repos con commits sin subir (↑). */
    private fun pushAll() {
        // Targets come from the rows on screen at click time, so they are only as fresh as the
        // last refresh.
        val targets = rows().filter { it.status.ahead > 0 }.map { it.node.repo }
        if (targets.isEmpty()) { log("No hay repos con commits sin subir (↑)."); return }
        bg("OkoGit: push") { for (r in targets) runGit(r, "push") }
    }

    /** Pull de todos los repos con commits por traer (↓). */
    private fun pullAll() {
        val targets = rows().filter { it.status.behind > 0 }.map { it.node.repo }
        if (targets.isEmpty()) { log("No hay repos con commits por traer (↓)."); return }
        bg("OkoGit: pull") { for (r in targets) runGit(r, "pull") }
    }

    /** Engancha a su rama los submódulos en detached (no los fijados), resolviendo la rama real. */
    private fun attachDetached() {
        // Root repos are never touched, and pinned submodules are only reported, never checked
        // out.
        val fijados = rows().filter { it.node.depth > 0 && it.status.pinned }
        val targets = rows().filter { it.node.depth > 0 && it.status.detached && !it.status.pinned }
            .map { it.node.repo }
        if (fijados.isNotEmpty()) {
            // Pinned submodules are listed by folder name so it is clear which were left alone.
            log("(se omiten ${fijados.size} fijado(s): ${fijados.joinToString(", ") { it.node.repo.root.name }} — su commit es deliberado; para engancharlos crea una rama sobre él)")
        }
        if (targets.isEmpty()) { log("No hay submódulos en detached por resolver."); return }
        bg("OkoGit: enganchar submódulos a su rama") {
            for (r in targets) {
                val branch = SubmoduleBranch.resolveBranch(r.root.path)
                // A submodule whose branch can't be resolved is skipped; the rest are still
                // processed.
                if (branch == null) { log("• ${r.root.name}: no se pudo determinar la rama; se omite."); continue }
                runGit(r, "checkout", branch)
                // Lets the IDE's view of the repo pick up the branch change made by the CLI
                // checkout.
                r.update()
            }
        }
    }

    /**
     * Registra en el super los punteros de submódulo que `git submodule status` marca como
     * desalineados (prefijo `+`) vía `git add` por root, y los **commitea de forma explícita con
     * el mensaje de ajustes** (`git commit -m <msg> -- <paths>` vía GitCli). Usar `-- paths` confina
     * el commit a esos punteros. No pushea.
     */
    private fun alignPointers() {
        bg("OkoGit: alinear punteros") { alignPointersCore() }
    }

    /**
     * Núcleo de la alineación, ejecutable en background estando YA el progreso tomado (lo usan
     * [alignPointers] y [synchronize]). Mensaje fijo (sin IA) desde `superSyncCommitMessage`;
     * commitea con `git commit -m <msg> -- <paths>` para confinar el commit a los punteros.
     * No pushea.
     */
    private fun alignPointersCore() {
        // A blank setting falls back to the fixed message, so the commit never gets an empty -m.
        val msg = OkoGitSettings.getInstance().superSyncCommitMessage.ifBlank {
            "Sincronización de estado de superproyecto"
        }
        val nodes = service?.orderedNodes() ?: emptyList()
        var any = false
        for (p in nodes.filter { it.isParent }) {
            val base = p.repo.root.path
            val st = GitCli.git(base, "submodule", "status", timeoutMs = 60_000)
            if (st.exitCode != 0) continue
            val rels = st.stdout.lineSequence()
                .filter { it.isNotEmpty() && it[0] == '+' }
                .mapNotNull { it.substring(1).trim().split(Regex("\\s+")).getOrNull(1) }
                .toList()
            if (rels.isEmpty()) continue
            any = true
            log("── ${p.repo.root.name}: alineando ${rels.size} puntero(s)")
            // Stages the new submodule commits recorded in each pointer.
            GitCli.git(base, "add", *rels.toTypedArray(), timeoutMs = 60_000)
            // Listing the paths after `--` limits the commit to those pointers, so anything else
            // already staged in the super stays uncommitted.
            val commit = GitCli.git(base, "commit", "-m", msg, "--", *rels.toTypedArray(), timeoutMs = 60_000)
            val out = (commit.stdout + commit.stderr).trim()
            if (out.isNotEmpty()) log(out)
        }
        // Repos whose `git submodule status` fails are skipped and do not count as having
        // misaligned pointers.
        if (!any) log("No hay punteros desalineados.")
    }

    /**
     * «Sincronizar» = alinear punteros (commit en super) + push coordinado en un solo paso.
     * `git push --recurse-submodules=on-demand` en cada repo raíz empuja los submódulos a su
     * remoto antes que el superproyecto.
     */
    private fun synchronize() {
        bg("OkoGit: sincronizar (alinear + push)") {
            // Pointers are committed first so the push below publishes them with the submodule
            // commits they reference.
            alignPointersCore()
            // Only root repos are pushed; on-demand recursion pushes the needed submodule commits
            // before each root.
            val tops = (service?.orderedNodes() ?: emptyList()).filter { it.depth == 0 }.map { it.repo }
            for (r in tops) runGit(r, "push", "--recurse-submodules=on-demand")
        }
    }

    private fun runGit(repo: GitRepository, vararg args: String) {
        log("── ${repo.root.name}   $ git ${args.joinToString(" ")}")
        // Network commands get 300 s, while the status queries elsewhere use 60 s.
        val out = GitCli.git(repo.root.path, *args, timeoutMs = 300_000)
        val txt = (out.stdout + out.stderr).trim()
        if (txt.isNotEmpty()) log(txt)
        // The exit code is always logged, even when git printed nothing.
        log(if (out.exitCode == 0) "   ✓ ok" else "   ✗ exit ${out.exitCode}")
        // Contacto con el remoto: pull/push y fetch se notifican al servicio con su resultado.
        when (args.firstOrNull()) {
            "pull", "push" -> service?.markRemoteContact(repo.root.path, out.exitCode == 0)
            "fetch" -> service?.markRemoteContact(repo.root.path, out.exitCode == 0, markFailure = true)
        }
    }

    private fun log(text: String) {
        // Callable from any thread; invokeLater runs the appends in call order on the EDT.
        ApplicationManager.getApplication().invokeLater { if (!disposed) output.append(text.trimEnd() + "\n") }
    }

    // ── columnas ───────────────────────────────────────────────────────────

    private fun columns(): Array<ColumnInfo<Row, *>> = arrayOf(
        object : ColumnInfo<Row, String>("Repo") {
            // Child count is shown only for repos that have submodules.
            override fun valueOf(item: Row) = RepoStatusUi.dot(item.status) + " " +
                (if (item.node.depth > 0) "↳ " else "") + item.node.repo.root.name +
                (if (item.node.isParent) "  (${item.node.childCount})" else "")
        },
        object : ColumnInfo<Row, String>("Rama") {
            override fun valueOf(item: Row) = item.status.label
        },
        object : ColumnInfo<Row, String>("Cambios") {
            override fun valueOf(item: Row) = if (item.dirty > 0) "✎ ${item.dirty}" else "✓"
        },
        object : ColumnInfo<Row, String>("↑/↓") {
            override fun valueOf(item: Row) = buildString {
                if (item.status.ahead > 0) append("↑${item.status.ahead}")
                // The space is added only when both arrows appear, e.g. ↑2 ↓3; with neither the
                // cell is empty.
                if (item.status.behind > 0) { if (isNotEmpty()) append(" "); append("↓${item.status.behind}") }
            }
        },
        object : ColumnInfo<Row, String>("Puntero") {
            // Root repos have no parent pointer, so they show a dash instead of a state.
            override fun valueOf(item: Row) =
                if (item.node.depth == 0) "—" else if (item.misaligned) "⚠ desalineado" else "✓"
        },
    )
}
