package com.torlavan.okogit.toolwindow

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.dvcs.repo.VcsRepositoryMappingListener
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.torlavan.okogit.git.BatchOp
import com.torlavan.okogit.git.BatchOps
import com.torlavan.okogit.git.DetachedWorkGuard
import com.torlavan.okogit.git.OkoGitConfigGuard
import com.torlavan.okogit.git.ReceiveState
import com.torlavan.okogit.git.RefSwitcher
import com.torlavan.okogit.git.RepoHierarchy
import com.torlavan.okogit.git.SendState
import com.torlavan.okogit.git.SubmoduleTag
import com.torlavan.okogit.git.UserCommandRunner
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.services.RepoStatus
import com.torlavan.okogit.settings.CommandScope
import com.torlavan.okogit.settings.OkoGitBehaviorConfigurable
import com.torlavan.okogit.settings.OkoGitProjectSettings
import com.torlavan.okogit.settings.RepoRole
import com.torlavan.okogit.settings.inPanel
import com.torlavan.okogit.settings.label
import com.torlavan.okogit.util.GitCli
import git4idea.branch.GitBrancher
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryChangeListener
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSplitPane
import javax.swing.JToggleButton
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.border.CompoundBorder

class OkoGitPanel(private val project: Project) {

    private val service = project.getService(OkoGitRepoService::class.java)

    // Lista de las raíces git detectadas.
    private val repoPanel = JPanel(WrapLayout(FlowLayout.LEFT, 4, 4))
    private val output = AnsiOutputPane()
    private val userRow = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2))
    /**
     * An ordered set of root paths. It outlives the buttons, which are rebuilt on each reload.
     */
    private val selectedPaths = linkedSetOf<String>()

    // Zona inferior con la salida: arranca OCULTA y solo se muestra cuando un comando
    // imprime algo (log()).
    private var outputVisible = false
    /**
     * With no horizontal scrollbar, WrapLayout has to wrap the buttons to the viewport width.
     */
    private val reposScroll = JBScrollPane(repoPanel).apply { horizontalScrollBarPolicy = javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER }
    private val outputPanel = JPanel(BorderLayout()).apply {
        add(JPanel(BorderLayout()).apply {
            add(JLabel(" Salida"), BorderLayout.WEST)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply {
                add(JButton("Limpiar").apply {
                    toolTipText = "Vacía el texto de la salida."
                    // Clearing the text does not hide the area.
                    addActionListener { output.text = "" }
                })
                add(JButton("Ocultar").apply {
                    toolTipText = "Oculta el panel de salida (se vuelve a mostrar cuando haya salida nueva)."
                    // Hiding is temporary: the next log() shows the area again.
                    addActionListener { outputVisible = false; applyLayout() }
                })
            }, BorderLayout.EAST)
        }, BorderLayout.NORTH)
        add(JBScrollPane(output), BorderLayout.CENTER)
    }
    // Recinto que conmuta entre "solo la lista" y "lista + salida".
    private val centerContainer = JPanel(BorderLayout())

    /**
     * Assigned at the end of init, once the controls and the center area exist.
     */
    val component: JComponent

    /** Recompone el centro según si el panel de salida está visible u oculto. */
    private fun applyLayout() {
        // Children are swapped each time, so revalidate and repaint are needed for Swing to lay
        // them out again.
        centerContainer.removeAll()
        val root: Component = if (outputVisible) {
            // A new split is built on every switch. resizeWeight 0.55 gives 55% of extra height to
            // the repo list.
            JSplitPane(JSplitPane.VERTICAL_SPLIT, reposScroll, outputPanel).apply { resizeWeight = 0.55 }
        } else reposScroll
        centerContainer.add(root, BorderLayout.CENTER)
        centerContainer.revalidate()
        centerContainer.repaint()
    }

    /**
     * The list is filled before any subscription, so the panel never starts empty.
     */
    init {
        reloadList()
        // Cambios en cualquier repo git: repintar la lista.
        val conn = project.messageBus.connect(project)
        conn.subscribe(GitRepository.GIT_REPO_CHANGE, GitRepositoryChangeListener {
            // The statuses are recomputed first; the Swing rebuild then runs on the UI thread.
            service.refreshStatuses { reloadList() }
        })
        // Cambio del mapeo de repos del IDE: repintar la lista y los botones de scripts.
        conn.subscribe(VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED,
            VcsRepositoryMappingListener {
                // A mapping change can also change which commands apply, so the script buttons are
                // rebuilt too.
                ApplicationManager.getApplication().invokeLater { reloadList(); rebuildUserActions() }
            })
        // El servicio avisa de que cambió el conjunto de repos: repintamos la lista.
        service.addReposChangedListener(project) {
            ApplicationManager.getApplication().invokeLater { reloadList() }
        }

        // === Fila de controles: GRUPOS por flujo de trabajo + Leyenda ===
        // Los botones se reparten en paneles por categoría (Seleccionar / Git Lote /
        // Submódulos / Scripts), cada uno con su título.
        val controls = JPanel(WrapLayout(FlowLayout.LEFT, 4, 2))

        val selGrp = GroupBox(project, project, "seleccion", "Seleccionar")
        selGrp.add(JButton("Todos").apply { toolTipText = "Marca todos los repositorios."; addActionListener { setAll(true) } })
        selGrp.add(JButton("Ninguno").apply { toolTipText = "Desmarca todos los repositorios."; addActionListener { setAll(false) } })
        selGrp.add(JButton("Refrescar").apply {
            toolTipText = "Trae refs del remoto (git fetch) y recalcula el estado de todos los repos (rama, ahead/behind, «sin info de origin»). Si el fetch está desactivado en ajustes, solo recalcula."
            addActionListener { service.fetchAllAsync { reloadList() } }  // fetch de todos y luego repintar
        })
        selGrp.add(JButton("Redetectar repos").apply {
            toolTipText =
                "<html>Vuelve a escanear las <b>raíces git</b> del proyecto y registra las nuevas (p. ej. submódulos recién añadidos) " +
                "<b>sin reiniciar el IDE</b>.<br>Úsalo si acabas de clonar/añadir un submódulo y no aparece en la lista.</html>"
            addActionListener {
                log("Redetectando raíces git del proyecto…")
                service.rescanRoots()
            }
        })
        controls.add(selGrp)

        val batchGrp = GroupBox(project, project, "batch", "Git Lote")
        batchGrp.add(JButton("Status").apply { toolTipText = "<html><b>git status</b> en lote sobre los repos marcados (si no hay ninguno, sobre todos).</html>"; addActionListener { runBatch(BatchOp.STATUS) } })
        batchGrp.add(JButton("Fetch").apply { toolTipText = "<html><b>git fetch</b> en lote sobre los repos marcados. Trae refs del remoto sin tocar el working copy.</html>"; addActionListener { runBatch(BatchOp.FETCH) } })
        batchGrp.add(JButton("Pull").apply { toolTipText = "<html><b>git pull</b> en lote sobre los repos marcados.</html>"; addActionListener { runBatch(BatchOp.PULL) } })
        batchGrp.add(JButton("Push").apply { toolTipText = "<html><b>git push</b> en lote sobre los repos marcados.</html>"; addActionListener { runBatch(BatchOp.PUSH) } })
        batchGrp.add(JButton("Checkout…").apply { toolTipText = "Checkout de una misma rama/referencia en lote sobre los repos marcados."; addActionListener { batchCheckout() } })
        controls.add(batchGrp)

        val subGrp = GroupBox(project, project, "submodulos", "Submódulos")
        subGrp.add(JButton("Recibir estado").apply {
            toolTipText =
                "<html>Deja este equipo <b>idéntico al estado subido por otro</b>:<br>" +
                "1) <b>git pull --ff-only</b> del superproyecto (si diverge, para y avisa para integrar a mano)<br>" +
                "2) <b>git submodule sync --recursive</b> (cambios de URL)<br>" +
                "3) <b>git submodule update --init --recursive</b> (clona los nuevos, posiciona en el commit fijado)<br>" +
                "4) deja cada submódulo <b>en ese mismo commit</b>, y <b>en rama</b> solo si alguna coincide con él (o se adelanta hasta él por fast-forward); si no, queda en detached: el commit fijado es la decisión del otro equipo y se respeta<br>" +
                "5) redetecta raíces para registrar los submódulos nuevos.</html>"
            addActionListener { ReceiveState.run(project) { log(it) } }
        })
        subGrp.add(JButton("Enviar estado").apply {
            toolTipText =
                "<html>Sube el trabajo de este equipo para que otro lo reciba con «Recibir estado».<br>" +
                "1) comprueba que <b>no haya cambios sin commitear</b> (super + submódulos); si los hay, avisa y aborta<br>" +
                "2) <b>git push --recurse-submodules=on-demand</b>: empuja los submódulos antes que el superproyecto.<br>" +
                "<b>No commitea</b> por ti: commitea a mano con «Commit…» en cada repo.</html>"
            addActionListener { SendState.run(project) { log(it) } }
        })
        subGrp.add(JButton("Fijar submódulos (detached)").apply {
            toolTipText =
                "<html><b>Superproyecto:</b> git pull --ff-only + git submodule update --init --recursive<br>" +
                "Pone los submódulos <b>en el commit exacto que fija el superproyecto</b> (HEAD desprendido). Útil para reproducir el estado fijado sin moverte a la punta de las ramas.<br>" +
                "Para dejarlos en rama y listos para desarrollar, usa «Recibir estado».</html>"
            addActionListener { syncSubmodules() }
        })
        subGrp.add(JButton("Submódulo → tag…").apply {
            toolTipText = "<html>Fija un submódulo a un <b>tag</b> concreto: hace checkout del tag en el submódulo (HEAD desprendido) y deja su puntero <b>en staging</b> en el superproyecto, listo para commitear.</html>"
            // Inside apply, this is the button, so the tag popup opens under it.
            addActionListener { SubmoduleTag.open(project, service.repositories(), { log(it) }, { it.showUnderneathOf(this) }) }
        })
        controls.add(subGrp)

        controls.add(JButton("Cambiar rama/tag").apply { toolTipText = "Cambia la rama/tag del repo marcado (marca solo uno, o usa clic derecho sobre él)."; addActionListener { switchSelected() } })
        // this@apply passes the button as the anchor for the legend popup.
        controls.add(JButton("Leyenda").apply { toolTipText = "Muestra el significado de los colores de estado y de los iconos/símbolos usados."; addActionListener { showLegend(this@apply) } })

        // Grupo Scripts: contiene la fila de botones de comandos de usuario (userRow).
        val scriptsGrp = GroupBox(project, project, "ScriptsTodos", "Scripts")
        scriptsGrp.add(userRow)
        controls.add(scriptsGrp)

        rebuildUserActions()
        applyLayout()                                      // empieza solo con la lista

        component = JPanel(BorderLayout()).apply {
            add(controls, BorderLayout.NORTH)
            add(centerContainer, BorderLayout.CENTER)
        }
    }

    /** Lanza el refresco de estado de los repos y reconstruye la lista. */
    fun refresh() {
        // The refresh runs in the background. The reload right after uses whatever statuses are
        // cached now.
        service.refreshAsync()  // refresca el estado de cada repo (en segundo plano)
        reloadList()
    }

    private fun reloadList() {
        val nodes = service.orderedNodes()
        // The selection is kept by root path because every reload recreates the buttons. Paths no
        // longer listed are dropped, so a repo that disappears and returns comes back unmarked.
        selectedPaths.retainAll(nodes.map { it.repo.root.path }.toSet())
        repoPanel.removeAll()
        for (node in nodes) repoPanel.add(repoButton(node))
        repoPanel.revalidate(); repoPanel.repaint()
    }

    private fun repoButton(node: RepoHierarchy.Node): JToggleButton {
        val repo = node.repo
        // The cached status is used when present. quickStatus is only the fallback for repos not
        // yet cached.
        val status = service.cachedStatus(repo.root.path) ?: service.quickStatus(repo)
        val color = RepoStatusUi.color(status)
        val selected = selectedPaths.contains(repo.root.path)
        return JToggleButton(buttonText(node, status)).apply {
            isSelected = selected; isFocusable = false
            foreground = color
            // Los padres van en negrita.
            if (node.isParent) font = font.deriveFont(Font.BOLD)
            // Pinta un ICONO a la izquierda: contenedor si tiene hijos; un submódulo llano
            // (depth≥1) con un icono propio para distinguirlo del padre.
            icon = when {
                node.isParent -> AllIcons.Nodes.ModuleGroup
                node.depth > 0 -> AllIcons.Nodes.Module
                else -> null
            }
            toolTipText = (if (node.isParent)
                repo.root.name + " \u00b7 " + status.label + " \u00b7 " + submodulesLabel(node.childCount) + " (clic: marcar \u00b7 clic derecho: cambiar rama/tag)"
            else if (node.depth > 0)
                repo.root.name + " \u00b7 " + status.label + " \u00b7 subm\u00F3dulo (clic: marcar \u00b7 clic derecho: cambiar rama/tag)"
            else repo.root.name + " \u00b7 " + status.label + " (clic: marcar \u00b7 clic derecho: cambiar rama/tag)")
            border = repoBorder(selected, color)
            // Updates the set and the border in place, with no reload. Rebuilding the list here
            // would recreate the button being clicked.
            addActionListener { if (isSelected) selectedPaths.add(repo.root.path) else selectedPaths.remove(repo.root.path); border = repoBorder(isSelected, color) }
            addMouseListener(object : MouseAdapter() {
                // A right-click opens on press on every platform, so only the press is checked and
                // one right-click opens one switcher.
                override fun mousePressed(e: MouseEvent) = maybePopup(e)
                private fun maybePopup(e: MouseEvent) { if (e.isPopupTrigger || SwingUtilities.isRightMouseButton(e)) openContextMenu(e, node) }
            })
        }
    }

    /** Clic derecho: un repo que no es líder salta DIRECTO al selector de rama; un
        líder ofrece "Seleccionar grupo (líder + hijos)" + "Cambiar rama/tag…" en un menú
        mostrado donde se hizo clic. */
    private fun openContextMenu(e: MouseEvent, node: RepoHierarchy.Node) {
        val repo = node.repo
        // No es líder: directo al selector de rama (sin menú).
        if (!node.leader) { openSwitcher(repo); return }
        JPopupMenu().apply {
            add(JMenuItem("Seleccionar grupo (líder + hijos)").apply { addActionListener { selectGroup(repo) } })
            add(JMenuItem("Cambiar rama/tag…").apply { addActionListener { openSwitcher(repo) } })
        }.show(e.component, e.x, e.y)
    }

    /** Marca el líder y todos sus hijos (si los tiene) y recarga la lista. */
    private fun selectGroup(leader: GitRepository) {
        // The previous selection is replaced, not extended.
        selectedPaths.clear()
        selectedPaths.add(leader.root.path)
        service.groupChildren(leader).forEach { selectedPaths.add(it.root.path) }
        reloadList()
        log("Grupo seleccionado: " + leader.root.name + " + " + service.groupChildren(leader).size + " hijo(s).")
    }

    /** Texto del botón: [caret de rol] Nombre + ⎇ rama + estado + nº de submódulos. El rol
        se indica con un caret (⌂ super / ★ líder / ↳ hijo), no con paréntesis. */
    private fun buttonText(node: RepoHierarchy.Node, status: RepoStatus): String {
        // The flags are: top level, leader, and nested two or more levels deep.
        val caret = RepoStatusUi.roleCaret(node.depth == 0, node.leader, node.depth >= 2)
        val prefix = if (caret.isEmpty()) "" else "$caret "
        // The child count is shown only for parents.
        val subs = if (node.isParent) "  \u29C9 ${node.childCount}" else ""
        return prefix + node.repo.root.name +
            "  \u2387 " + status.label + RepoStatusUi.suffix(status) + subs
    }

    /** Etiqueta "N submódulos"/"1 submódulo" para el tooltip. */
    private fun submodulesLabel(n: Int) = "$n subm\u00F3dulo" + if (n == 1) "" else "s"

    /**
     * Both variants add up to the same insets, so toggling does not resize the button. Selected: 2
     * px line + 2/8 padding = 4/10. Unselected: 1 px line + 3/9 padding = 4/10.
     */
    private fun repoBorder(selected: Boolean, color: Color): CompoundBorder =
        if (selected) BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(color, 2, true),
            BorderFactory.createEmptyBorder(2, 8, 2, 8)
        ) else BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(JBColor.border(), 1, true),
            BorderFactory.createEmptyBorder(3, 9, 3, 9)
        )

    private fun setAll(selected: Boolean) {
        selectedPaths.clear()
        // With false the set just stays empty. The reload then repaints every button unmarked.
        if (selected) service.repositories().forEach { selectedPaths.add(it.root.path) }
        reloadList()
    }

    /**
     * The order follows service.repositories(), not the order in which repos were marked.
     */
    private fun checkedRepos(): List<GitRepository> =
        service.repositories().filter { it.root.path in selectedPaths }

    /** Repos sobre los que aplica una acción en lote: los marcados, o todos si no hay marcados. */
    private fun targetRepos(): List<GitRepository> {
        val checked = checkedRepos()
        // Logs the fallback so it is visible that the action hits every repo, not a chosen subset.
        if (checked.isNotEmpty()) return checked
        log("(ninguno marcado \u2192 se aplica a todos)")
        return service.repositories()
    }

    /** status/fetch/pull/push en lote sobre los repos destino (marcados, o todos si no hay). */
    private fun runBatch(op: BatchOp) = BatchOps.run(project, targetRepos(), op) { log(it) }

    /** Checkout en lote: pide una referencia y hace checkout de ella con GitBrancher en
        los repos destino (marcados, o todos si no hay). */
    private fun batchCheckout() {
        val repos = targetRepos()
        // Can only be empty here when the service has no repositories at all.
        if (repos.isEmpty()) return
        // Cancelling returns null. That, like blank or whitespace-only input, becomes "" and stops
        // at the next check.
        val ref = Messages.showInputDialog(
            project,
            "Rama o referencia a la que hacer checkout en " + repos.size + " repositorio(s):",
            "OkoGit: checkout en lote",
            null
        )?.trim().orEmpty()
        if (ref.isEmpty()) return
        log("========== checkout '" + ref + "' en " + repos.size + " repos ==========")
        // This callback runs after the checkout, so the cached statuses are refreshed to show the
        // new refs.
        GitBrancher.getInstance(project).checkout(ref, false, repos) {
            service.refreshAsync()
            log("checkout '" + ref + "' lanzado (ver control de versiones para detalles).")
        }
    }

    /** Ruta relativa (vacía si no se puede relativizar) y rol de un repo. */
    private fun repoRole(repo: GitRepository): Pair<String, RepoRole> {
        val ps = OkoGitProjectSettings.getInstance(project)
        val path = repo.root.path
        // A path that cannot be relativized also becomes "", so it is classed as SUPER like the
        // project root itself.
        val rel = ps.relativize(path) ?: ""
        return rel to if (rel.isEmpty()) RepoRole.SUPER else if (ps.isLeader(rel)) RepoRole.LEADER else RepoRole.CHILD
    }

    /** Reconstruye los botones de los comandos de usuario visibles en el panel, más el
        engranaje que abre «Comportamiento» (OkoGit). */
    private fun rebuildUserActions() {
        // Emptied first so repeated rebuilds do not pile up duplicate buttons.
        userRow.removeAll()
        val cmds = OkoGitProjectSettings.getInstance(project).commands
            .filter { it.visibility.inPanel() }
        // A placeholder label keeps the Scripts group from showing up empty.
        if (cmds.isEmpty()) {
            userRow.add(JLabel("(ninguno)"))
        } else {
            for (cmd in cmds) {
                val b = JButton(cmd.name)
                b.toolTipText = cmd.command + "  [" + cmd.scope.label() + "]"
                b.applyScriptColor(cmd)
                b.addActionListener {
                    val selected = checkedRepos()
                    // Only commands scoped per selected repo that have a target are filtered by
                    // path and role. Unlike the batch ops, nothing falls back to all repos, so the
                    // target list can be empty.
                    val targets = when {
                        cmd.scope == CommandScope.EACH_SELECTED_REPO && cmd.hasTarget() ->
                            selected.filter { val (rel, role) = repoRole(it); cmd.appliesTo(rel, role) }
                        else -> selected
                    }
                    UserCommandRunner.run(project, cmd, targets) { log(it) }
                }
                userRow.add(b)
            }
        }
        // Engranaje al final de la propia barra: abre el panel de Comportamiento (scripts).
        val gear = JButton(AllIcons.General.Settings)
        gear.toolTipText = "Abre «Comportamiento» (OkoGit) para gestionar las acciones/scripts."
        gear.addActionListener {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, OkoGitBehaviorConfigurable::class.java)
            // Runs after the settings dialog returns, so commands added or edited there show up.
            rebuildUserActions()   // por si se añadió/editó algún comando en el panel
        }
        // The gear is always added last, even when there are no commands.
        userRow.add(gear)
        userRow.revalidate(); userRow.repaint()
    }

    // El selector de rama/tag se muestra debajo de la lista de repos.
    private fun openSwitcher(repo: GitRepository) = RefSwitcher.choose(project, repo) { it.showUnderneathOf(repoPanel) }

    private fun switchSelected() {
        val repos = checkedRepos()
        when {
            // Switching needs exactly one repo. Zero or several only log a hint.
            repos.size == 1 -> openSwitcher(repos[0])
            repos.isEmpty() -> log("Marca un repositorio (o clic derecho sobre uno) para cambiar su rama/tag.")
            else -> log("Hay varios repos marcados; clic derecho sobre uno concreto para cambiar su rama/tag.")
        }
    }

    /** En el superproyecto: pull --ff-only y luego submodule update --init --recursive, que
        clona los submódulos nuevos y deja cada uno en el commit fijado (detached). Al acabar
        redetecta raíces y refresca el estado. */
    private fun syncSubmodules() {
        // Without a base path there is no superproject to run git in, so nothing is scheduled.
        val base = project.basePath ?: run { log("No hay carpeta base de proyecto."); return }
        ProgressManager.getInstance().run(
            object : Task.Backgroundable(project, "OkoGit: sincronizando submódulos", true) {
                override fun run(indicator: ProgressIndicator) {
                    // Comprobaciones previas: si alguna no da paso, no se hace nada.
                    if (!OkoGitConfigGuard.protectBeforePull(project, base, ::log)) return
                    if (!DetachedWorkGuard.protectBeforeReposition(project, base, ::log)) return
                    log("== $base ==")
                    log("$ git pull --ff-only")
                    GitCli.git(base, "pull", "--ff-only")
                        .let { log(it.stdout); log(it.stderr) }
                    log("$ git submodule update --init --recursive")
                    // 300_000 ms is a 5-minute limit, since --init may clone new submodules.
                    GitCli.git(base, "submodule", "update", "--init", "--recursive", timeoutMs = 300_000)
                        .let { log(it.stdout); log(it.stderr) }
                    log("== completado ==")
                    // Rescanning and refreshing are posted back to the UI thread once both git
                    // commands have finished.
                    ApplicationManager.getApplication().invokeLater {
                        service.rescanRoots()
                        service.refreshAsync()
                    }
                }
            }
        )
    }

    /** Abre un popup anclado al botón "Leyenda" con el código de colores y los iconos/símbolos
        que aparecen en los botones de repo y en el grafo. */
    private fun showLegend(anchor: JComponent) {
        val box = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); border = BorderFactory.createEmptyBorder(8, 12, 10, 12) }
        box.add(legendTitle("Colores de estado"))
        for ((dot, color, desc) in RepoStatusUi.legend) box.add(legendRow("$dot  $desc", color))
        // A blank label acts as vertical spacing between legend sections.
        box.add(JLabel(" ").apply { alignmentX = Component.LEFT_ALIGNMENT })
        box.add(legendTitle("Grafo de commits (pestaña de un repo)"))
        for ((glyph, color, desc) in RepoStatusUi.graphLegend) box.add(legendRow("$glyph  $desc", color))
        box.add(JLabel(" ").apply { alignmentX = Component.LEFT_ALIGNMENT })
        box.add(legendTitle("Iconos y símbolos"))
        box.add(legendIconRow(AllIcons.Nodes.ModuleGroup, "Repositorio padre (contiene submódulos)"))
        box.add(legendIconRow(AllIcons.Nodes.Module, "Submódulo"))
        box.add(legendTitle("Rol (caret) — el color/círculo es el estado"))
        box.add(legendRow("⌂    Superproyecto", null))
        box.add(legendRow("★    Líder de grupo (clic derecho → seleccionar grupo)", null))
        box.add(legendRow("↳    Hijo/miembro de un líder", null))
        box.add(legendRow("(sin caret)   Independiente", null))
        box.add(legendRow("⧉ N   Número de hijos", null))
        box.add(legendRow("⎇    Rama o tag actual", null))
        box.add(legendRow("✓    Sincronizado", RepoStatusUi.synced))
        box.add(legendRow("↑N   Commits locales por subir", RepoStatusUi.ahead))
        box.add(legendRow("↓N   Commits del remoto por bajar", RepoStatusUi.behind))
        // The popup is anchored under the Leyenda button and takes focus.
        JBPopupFactory.getInstance().createComponentPopupBuilder(box, null)
            .setTitle("OkoGit — Leyenda").setResizable(false).setMovable(true).setRequestFocus(true)
            .createPopup().showUnderneathOf(anchor)
    }

    private fun legendTitle(t: String) = JLabel(t).apply {
        font = font.deriveFont(Font.BOLD); alignmentX = Component.LEFT_ALIGNMENT
        border = BorderFactory.createEmptyBorder(0, 0, 4, 0)
    }
    private fun legendRow(t: String, c: Color?) = JLabel(t).apply {
        alignmentX = Component.LEFT_ALIGNMENT; if (c != null) foreground = c
        border = BorderFactory.createEmptyBorder(1, 0, 1, 0)
    }
    private fun legendIconRow(icon: Icon, t: String) = JLabel(t, icon, SwingConstants.LEFT).apply {
        alignmentX = Component.LEFT_ALIGNMENT; iconTextGap = 8
        border = BorderFactory.createEmptyBorder(1, 0, 1, 0)
    }

    // Añadir una línea a la salida hace VISIBLE el panel (se mostrará como un split).
    internal fun log(text: String) = ApplicationManager.getApplication().invokeLater {
        output.append(text.trimEnd() + "\n")
        // Only the first line after the area was hidden rebuilds the layout. Later lines just
        // append.
        if (!outputVisible) { outputVisible = true; applyLayout() }
    }
}
