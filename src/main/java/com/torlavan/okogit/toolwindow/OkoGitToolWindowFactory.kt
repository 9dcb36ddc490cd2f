package com.torlavan.okogit.toolwindow

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.dvcs.repo.VcsRepositoryMappingListener
import com.intellij.icons.AllIcons
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowContentUiType
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.torlavan.okogit.git.OkoGitConfigSync
import com.torlavan.okogit.git.RepoHierarchy
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.settings.OkoGitConfigurable
import com.torlavan.okogit.settings.OkoGitSettings
import com.torlavan.okogit.stacks.StackVault
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryChangeListener

class OkoGitToolWindowFactory : ToolWindowFactory {

    /**
     * Every listener registered here calls back into syncRepoTabs. Each one first hops to the EDT
     * and checks project.isDisposed, because they can fire after the project closes.
     */
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val cm = toolWindow.contentManager
        val factory = ContentFactory.getInstance()

        // Precalentar el vault en segundo plano; cualquier error se ignora.
        ApplicationManager.getApplication().executeOnPooledThread { runCatching { StackVault.available() } }

        // Versión del plugin, mostrada en la barra de título.
        val version = PluginManagerCore.getPlugin(PluginId.getId("com.torlavan.okogit"))?.version

        // Pestañas o combo según el ajuste reposAsDropdown.
        toolWindow.setContentUiType(
            if (OkoGitSettings.instance.reposAsDropdown) ToolWindowContentUiType.COMBO
            else ToolWindowContentUiType.TABBED, null
        )

        // Indicador de estado de config en el título; al pulsarlo selecciona la pestaña Estado.
        val configAction = ConfigStatusAction {
            // Repo tab names always carry a status prefix and a " · label" suffix, so only the
            // fixed tab can match "Estado" exactly.
            cm.contents.firstOrNull { it.displayName == "Estado" }?.let { cm.setSelectedContent(it) }
        }
        toolWindow.setTitleActions(buildList {
            add(configAction)                                     // estado de config, a la izquierda del título
            version?.let { add(VersionLabelAction("v$it")) }      // versión, al lado
            // Flechas en el título: seleccionan la pestaña anterior/siguiente de la tira del Tool Window.
            add(object : AnAction("Pestaña anterior", "Selecciona la pestaña anterior en la tira (TODOS/Estado/Versiones o repos)", AllIcons.Actions.Back) {
                override fun actionPerformed(e: AnActionEvent) { cm.selectPreviousContent() }
            })
            add(object : AnAction("Pestaña siguiente", "Selecciona la pestaña siguiente en la tira (TODOS/Estado/Versiones o repos)", AllIcons.Actions.Forward) {
                override fun actionPerformed(e: AnActionEvent) { cm.selectNextContent() }
            })
            // Tuerca de configuración de OkoGit, al extremo.
            add(object : AnAction("Configuración de OkoGit", "Abre los ajustes de OkoGit (Tools → OkoGit)", AllIcons.General.Settings) {
                override fun actionPerformed(e: AnActionEvent) {
                    ShowSettingsUtil.getInstance().showSettingsDialog(project, OkoGitConfigurable::class.java)
                }
            })
        })

        val todosPanel = OkoGitPanel(project)
        val todos = factory.createContent(todosPanel.component, "TODOS", false)
        todos.isCloseable = false
        todos.tabColor = RepoStatusUi.tabTodos
        todos.putUserData(REFRESH_KEY) { todosPanel.refresh() }
        cm.addContent(todos)                               // pestaña FIJA 1

        val dashboardPanel = StatusDashboardPanel(project)
        val estado = factory.createContent(dashboardPanel.component, "Estado", false)
        estado.isCloseable = false
        estado.tabColor = RepoStatusUi.tabEstado
        estado.putUserData(REFRESH_KEY) { dashboardPanel.refresh() }
        estado.setDisposer(dashboardPanel)                 // se libera con el contenido
        cm.addContent(estado)                              // pestaña FIJA 2

        val versionsPanel = VersionsPanel(project)
        val versiones = factory.createContent(versionsPanel.component, "Versiones", false)
        versiones.isCloseable = false
        versiones.tabColor = RepoStatusUi.tabVersiones
        versiones.putUserData(REFRESH_KEY) { versionsPanel.refresh() }
        versiones.setDisposer(versionsPanel)
        cm.addContent(versiones)                           // pestaña FIJA 3

        // Pestañas por repo; solo se reconstruyen cuando cambian los repos o los ajustes de worktrees.
        val service = project.getService(OkoGitRepoService::class.java)
        // Kept as vars so the local functions below can read and update the last synced state
        // across calls.
        var knownRoots = emptyList<String>()
        var knownTabsSignature = ""

        // Firma de la apariencia de las pestañas: si cambia, reconstruir.
        fun tabsSignature(): String {
            val s = OkoGitSettings.instance
            return "${s.worktreesTopLevel}|${s.worktreesLeaders}|${s.worktreesChildren}"
        }

        // Pinta UN tab: marca de rol, estado, nombre, `(N)` de submódulos y ↑↓.
        fun applyVisual(content: Content, node: RepoHierarchy.Node) {
            val repo = node.repo
            // Uses the cached status when there is one. Otherwise it falls back to quickStatus, so
            // a tab always gets a label even before the first refresh.
            val status = service.cachedStatus(repo.root.path) ?: service.quickStatus(repo)
            val children = if (node.isParent) " (${node.childCount})" else ""
            val aheadBehind = buildString {
                if (status.ahead > 0) append(" ↑${status.ahead}")
                if (status.behind > 0) append(" ↓${status.behind}")
            }
            val caret = RepoStatusUi.roleCaret(
                isSuper = node.depth == 0,
                isLeader = node.leader,
                isChild = node.depth >= 2,
            )
            val prefix = if (caret.isEmpty()) RepoStatusUi.dot(status) else "$caret ${RepoStatusUi.dot(status)}"
            // Example: a parent repo "core" with 3 children, ahead 2 and behind 0, reads "<caret>
            // <dot> core (3) · <label> ↑2". A plain repo with no role caret reads "<dot> name ·
            // <label>".
            content.displayName = "$prefix ${repo.root.name}$children · ${status.label}$aheadBehind"
        }

        // Pinta estado en el nombre de las pestañas por repo sin re-ordenar (usa nodos ya ordenados).
        fun updateVisuals(nodes: List<RepoHierarchy.Node>) {
            val byRoot = cm.contents.filter { it !== todos }
                .mapNotNull { c -> c.getUserData(ROOT_KEY)?.let { it to c } }.toMap()
            // Nodes whose tab no longer exists are skipped silently.
            for (node in nodes) byRoot[node.repo.root.path]?.let { applyVisual(it, node) }
        }

        // Colores de las pestañas fijas; las de repo quedan sin color.
        fun applyTabColors() {
            for (c in cm.contents) {
                c.tabColor = when {
                    c === todos -> RepoStatusUi.tabTodos
                    c === estado -> RepoStatusUi.tabEstado
                    c === versiones -> RepoStatusUi.tabVersiones
                    else -> null
                }
            }
            // Repaint so the changed tab colors are drawn.
            toolWindow.component.repaint()
        }

        fun syncRepoTabs() {
            val nodes = service.orderedNodes()
            val roots = nodes.map { it.repo.root.path }
            val sig = tabsSignature()
            // Reconstruir SOLO si cambió qué repos hay o la firma de las pestañas.
            if (roots != knownRoots || sig != knownTabsSignature) {
                knownRoots = roots
                knownTabsSignature = sig
                // Preservar la selección (fija o por raíz) al reconstruir.
                val prevSelected = cm.selectedContent
                // Captured before removal, because removing the selected content moves the
                // selection elsewhere.
                val prevFixed = prevSelected?.takeIf { it === todos || it === estado || it === versiones }
                val prevRoot = prevSelected?.getUserData(ROOT_KEY)
                // Solo los repos se remueven/recrean (las fijas TODOS/Estado/Versiones se conservan).
                cm.contents.filter { it !== todos && it !== estado && it !== versiones }
                    .forEach { cm.removeContent(it, true) }
                // Tabs are added in the order of orderedNodes, after the three fixed ones.
                for (node in nodes) {
                    val panel = RepoHistoryPanel(project, node.repo, node.isParent,
                        isTopLevel = node.depth == 0, isLeader = node.leader)
                    val content = factory.createContent(panel.component, node.repo.root.name, false)
                    content.putUserData(ROOT_KEY, node.repo.root.path)
                    if (node.isParent) {
                        // Example: 1 child gives "1 submódulo", 2 give "2 submódulos".
                        content.description = "${node.repo.root.name}: ${node.childCount} submódulo${if (node.childCount == 1) "" else "s"}"
                    }
                    content.putUserData(REFRESH_KEY) { panel.refresh() }
                    // Only repo tabs get APPLY_SIZES_KEY, so for the fixed tabs the selection
                    // listener only refreshes.
                    content.putUserData(APPLY_SIZES_KEY) { panel.applySavedSizes() }
                    content.setDisposer(panel)
                    applyVisual(content, node)
                    cm.addContent(content)
                }
                // Restaurar la selección.
                prevFixed?.let { cm.setSelectedContent(it) } ?: prevRoot?.let { r ->
                    cm.contents.firstOrNull { it.getUserData(ROOT_KEY) == r }?.let { cm.setSelectedContent(it) }
                }
            }
            // Runs on every call, even when nothing was rebuilt.
            applyTabColors()
            // Actualizar los nombres cuando lleguen los estados refrescados.
            service.refreshStatuses { updateVisuals(nodes) }
        }

        fun updateConfigIndicator(action: ConfigStatusAction, flush: Boolean = false) {
            // Leer el estado fuera del EDT y pintarlo en el EDT. flush: guardar el proyecto antes.
            ApplicationManager.getApplication().executeOnPooledThread {
                // Saving runs on the EDT and blocks this pooled thread until it finishes, so the
                // state read below sees the saved files. Save errors are ignored.
                if (flush) ApplicationManager.getApplication().invokeAndWait { runCatching { project.save() } }
                val st = OkoGitConfigSync.state(project)
                ApplicationManager.getApplication().invokeLater {
                    // The project may have been closed while the state was being read.
                    if (!project.isDisposed) action.update(st)
                }
            }
        }

        fun refreshSelected(cm: ContentManager) {
            // A selected content without REFRESH_KEY does nothing.
            cm.selectedContent?.getUserData(REFRESH_KEY)?.invoke()
        }

        syncRepoTabs()
        updateConfigIndicator(configAction)               // al arranque

        // The subscription ends when the tool window is disposed.
        val connection = project.messageBus.connect(toolWindow.disposable)
        // Cambió algún repo git → re-sincronizar pestañas.
        connection.subscribe(GitRepository.GIT_REPO_CHANGE, GitRepositoryChangeListener {
            // Listeners may fire off the EDT. Tab rebuilding touches the UI, so it is always
            // queued to the EDT.
            ApplicationManager.getApplication().invokeLater {
                if (!project.isDisposed) { syncRepoTabs(); updateConfigIndicator(configAction) }
            }
        })
        // Cambió el mapeo VCS → re-sincronizar y releer la config tras guardar el proyecto.
        connection.subscribe(
            VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED,
            VcsRepositoryMappingListener {
                ApplicationManager.getApplication().invokeLater {
                    if (!project.isDisposed) {
                        syncRepoTabs()
                        updateConfigIndicator(configAction, flush = true)
                    }
                }
            }
        )
        // El servicio avisó de cambios en los repos → re-sincronizar y actualizar el indicador.
        service.addReposChangedListener(toolWindow.disposable) {
            ApplicationManager.getApplication().invokeLater {
                if (!project.isDisposed) {
                    syncRepoTabs()
                    updateConfigIndicator(configAction)
                }
            }
        }

        // Al seleccionar una pestaña: aplicar los tamaños guardados y, si la opción
        // "auto-refrescar al activar" está activa, refrescar su contenido.
        cm.addContentManagerListener(object : ContentManagerListener {
            override fun selectionChanged(event: ContentManagerEvent) {
                // selectionChanged reports both the content losing selection and the one gaining
                // it. Only the gaining one (add) is handled, so each switch refreshes once.
                if (event.operation != ContentManagerEvent.ContentOperation.add) return
                event.content.getUserData(APPLY_SIZES_KEY)?.invoke()
                if (OkoGitSettings.instance.autoRefreshOnActivate) event.content.getUserData(REFRESH_KEY)?.invoke()
            }
        })
        // Al mostrarse este tool window, refrescar la pestaña seleccionada si la opción está activa.
        project.messageBus.connect(toolWindow.disposable)
            .subscribe(
                ToolWindowManagerListener.TOPIC,
                object : ToolWindowManagerListener {
                    override fun toolWindowShown(shown: ToolWindow) {
                        // The topic is project-wide and fires for every tool window, so only this
                        // window's id is handled.
                        if (shown.id != OkoGitToolWindowFactory.TOOL_WINDOW_ID) return
                        if (OkoGitSettings.instance.autoRefreshOnActivate) refreshSelected(cm)
                    }
                },
            )
    }

    private companion object {
        /**
         * Compared against the id of shown tool windows to filter toolWindowShown events.
         */
        const val TOOL_WINDOW_ID = "OkoGit"

        // Clave por content con el closure que refresca/aplica-tamaños su panel.
        val REFRESH_KEY = Key.create<() -> Unit>("okogit.tab.refresh")
        val APPLY_SIZES_KEY = Key.create<() -> Unit>("okogit.tab.applySizes")
        // La raíz del repo de cada content por repo (null en las 3 fijas TODOS/Estado/Versiones).
        val ROOT_KEY = Key.create<String>("okogit.tab.root")
    }
}
