package com.torlavan.okogit.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.vcsUtil.VcsUtil
import com.torlavan.okogit.git.BatchOp
import com.torlavan.okogit.git.BatchOps
import com.torlavan.okogit.git.BranchMerger
import com.torlavan.okogit.git.CoordinatedBranch
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.util.GitCli
import git4idea.branch.GitBrancher
import git4idea.repo.GitRepository
import javax.swing.JPopupMenu

class RepoHistoryPanel(
    private val project: Project,
    private val repo: GitRepository,
) : Disposable {

    private val service = project.getService(OkoGitRepoService::class.java)

    /**
     * Read by callbacks that fire after background git work finishes, so a panel disposed in the
     * meantime skips reload() instead of touching its UI.
     */
    @Volatile
    private var disposed = false

    // ── Menú contextual de refs (rama local / remota / tag) ────────────────

    private fun refContextMenu(ref: RefNode): JPopupMenu {
        val menu = JPopupMenu()
        when (ref.kind) {
            RefNode.Kind.LOCAL -> {
                // Checkout, merge and delete are offered only for branches other than the one
                // checked out; create and rename apply to any branch.
                if (!ref.current) refContextMenuItem(menu, "Checkout") { checkoutRef(ref) }
                if (!ref.current) refContextMenuItem(menu, "Merge en la rama actual…") {
                    BranchMerger.mergeBranch(project, repo, ref.checkoutName)
                }
                refContextMenuItem(menu, "Crear rama desde «${ref.display}»…") { createBranchFrom(ref.checkoutName) }
                refContextMenuItem(menu, "Renombrar…") { renameBranchRef(ref.checkoutName) }
                if (!ref.current) {
                    menu.addSeparator()
                    refContextMenuItem(menu, "Borrar rama…") { deleteLocalBranchRef(ref.checkoutName) }
                }
            }
            RefNode.Kind.TAG -> {
                refContextMenuItem(menu, "Checkout (detached)") { checkoutRef(ref) }
                refContextMenuItem(menu, "Crear rama desde el tag «${ref.display}»…") { createBranchFrom(ref.checkoutName) }
            }
            RefNode.Kind.REMOTE -> {
                refContextMenuItem(menu, "Checkout (crear rama local que la siga)") { checkoutRef(ref) }
                refContextMenuItem(menu, "Merge en la rama actual…") {
                    BranchMerger.mergeBranch(project, repo, ref.checkoutName)
                }
                refContextMenuItem(menu, "Crear rama local desde «${ref.display}»…") { createBranchFrom(ref.checkoutName) }
                menu.addSeparator()
                refContextMenuItem(menu, "Borrar rama remota…") { deleteRemoteBranchRef(ref.checkoutName) }
            }
        }
        return menu
    }

    private fun createBranchFrom(startPoint: String) {
        val name = Messages.showInputDialog(
            project, "Nombre de la nueva rama (se crea desde «$startPoint» y se cambia a ella):",
            "OkoGit: crear rama", null,
        )?.trim()
        if (name.isNullOrEmpty()) return
        // The new branch is created from startPoint and checked out in this repo only.
        GitBrancher.getInstance(project).checkoutNewBranchStartingFrom(name, startPoint, listOf(repo), refreshCallback())
    }

    private fun renameBranchRef(name: String) {
        val newName = Messages.showInputDialog(
            project, "Nuevo nombre para «$name»:", "OkoGit: renombrar rama",
            null, name, null,
        )?.trim()
        // An unchanged or blank name returns before git is called.
        if (newName.isNullOrEmpty() || newName == name) return
        GitBrancher.getInstance(project).renameBranch(name, newName, listOf(repo))
    }

    private fun deleteLocalBranchRef(name: String) {
        val ok = Messages.showYesNoDialog(
            project, "¿Borrar la rama local «$name»? (git branch -d; git avisa si no está fusionada)",
            "OkoGit: borrar rama", "Borrar", "Cancelar", Messages.getWarningIcon(),
        ) == Messages.YES
        if (ok) GitBrancher.getInstance(project).deleteBranch(name, listOf(repo))
    }

    private fun deleteRemoteBranchRef(name: String) {
        val ok = Messages.showYesNoDialog(
            project, "¿Borrar la rama REMOTA «$name»? Se elimina en el remoto (origin), afecta a todo el equipo.",
            "OkoGit: borrar rama remota", "Borrar en remoto", "Cancelar", Messages.getWarningIcon(),
        ) == Messages.YES
        if (ok) GitBrancher.getInstance(project).deleteRemoteBranch(name, listOf(repo))
    }

    private fun runRepoOp(op: BatchOp) {
        BatchOps.run(
            project,
            listOf(repo),
            op = op,
            onDone = { if (!disposed) reload() },
            uiHandler = { runRepoOpOutput(it) },
        )
    }

    private fun pullCoordinated() {
        ApplicationManager.getApplication().executeOnPooledThread {
            log("── ${repo.root.name}   $ git pull --recurse-submodules")
            // 300_000 ms is five minutes, which leaves room for submodules fetched over a slow
            // network.
            val out = GitCli.git(repo.root.path, arrayOf("pull", "--recurse-submodules"), timeoutMs = 300_000)
            // Both streams are joined because git writes progress and many messages to stderr,
            // even when the command succeeds.
            val text = (out.stdout + out.stderr).trim()
            if (text.isNotEmpty()) log(text)
            log(if (out.exitCode == 0) "   ✓ pull coordinado OK" else "   ✗ exit ${out.exitCode}")
            // Registra en el servicio el resultado del contacto con el remoto.
            service.markRemoteContact(repo.root.path, out.exitCode == 0)
            // The refresh and reload are queued on the UI thread, and skipped if the panel was
            // disposed while git ran.
            ApplicationManager.getApplication().invokeLater {
                if (!disposed) { service.refreshAsync(); reload() }
            }
        }
    }

    private fun pushCoordinated() {
        ApplicationManager.getApplication().executeOnPooledThread {
            // Avisa de los submódulos cuyo HEAD no coincide con el puntero registrado en el superproyecto.
            val st = GitCli.git(repo.root.path, arrayOf("submodule", "status"), timeoutMs = 60_000)
            val pending = st.stdout.lineSequence().map { pushCoordinatedLine(it) }.filter { pushCoordinatedPending(it) }.toList()
            // Only a warning: the push below still runs even when pointers are out of date.
            if (pending.isNotEmpty()) {
                log("⚠ Submódulos con el HEAD distinto al puntero registrado (commitea el superproyecto para reflejar el nuevo puntero antes de empujar):")
                pending.forEach { log("   $it") }
            }
            log("── ${repo.root.name}   $ git push --recurse-submodules=on-demand")
            // on-demand: empuja también los submódulos con commits nuevos
            val out = GitCli.git(repo.root.path, arrayOf("push", "--recurse-submodules=on-demand"), timeoutMs = 300_000)
            val text = (out.stdout + out.stderr).trim()
            if (text.isNotEmpty()) log(text)
            log(if (out.exitCode == 0) "   ✓ push coordinado OK" else "   ✗ exit ${out.exitCode}")
            // Registra en el servicio el resultado del contacto con el remoto.
            service.markRemoteContact(repo.root.path, out.exitCode == 0)
            ApplicationManager.getApplication().invokeLater {
                if (!disposed) { service.refreshAsync(); reload() }
            }
        }
    }

    private fun syncSubmodules() {
        ApplicationManager.getApplication().executeOnPooledThread {
            log("── ${repo.root.name}   $ git submodule update --init --recursive")
            val out = GitCli.git(repo.root.path, arrayOf("submodule", "update", "--init", "--recursive"), timeoutMs = 300_000)
            val text = (out.stdout + out.stderr).trim()
            if (text.isNotEmpty()) log(text)
            log(if (out.exitCode == 0) "   ✓ submódulos sincronizados" else "   ✗ exit ${out.exitCode}")
            // Unlike pull and push, the result is not recorded as remote contact, even though
            // --init may fetch.
            ApplicationManager.getApplication().invokeLater {
                if (!disposed) { service.refreshAsync(); reload() }
            }
        }
    }

    // ── Submódulos y ramas coordinadas ────

    /** Submódulos asociados a este repo. Si este repo es un LÍDER, usa la agrupación
     *  del servicio (groupChildren); si NO, toma los repos cuyas rutas están bajo su root. */
    private fun mySubmodules(): List<GitRepository> {
        val svc = service ?: return emptyList()
        // A leader takes its children from the service's grouping rather than from path
        // containment, so its submodules need not sit under its root.
        if (svc.isLeader(repo)) return svc.groupChildren(repo)
        // The trailing slash keeps sibling folders out: with root "/w/app", "/w/app2" does not
        // match but "/w/app/lib" does. The repo itself never matches, because its own path has no
        // trailing slash.
        val prefix = repo.root.path.trimEnd('/') + "/"
        return svc.repositories().filter { it.root.path.startsWith(prefix) }
    }

    /** ¿El repo actual tiene submódulos reales (otros repos bajo su root)? */
    private fun hasRealSubmodules(): Boolean {
        // Same prefix rule as mySubmodules; the identity check also excludes this repo explicitly.
        val prefix = repo.root.path.trimEnd('/') + "/"
        return service?.repositories()
            ?.any { it !== repo && it.root.path.startsWith(prefix) } == true
    }

    private fun createCoordinatedBranch() {
        val subs = mySubmodules()
        // A coordinated branch needs at least one submodule; without any, nothing is asked.
        if (subs.isEmpty()) { log("Este repo no tiene submódulos."); return }
        val name = Messages.showInputDialog(
            project, "Nombre de la rama coordinada (superproyecto + ${subs.size} submódulos):",
            "OkoGit: rama coordinada", null,
        )?.trim()
        if (name.isNullOrEmpty()) return
        // Empty names were already rejected above; this only rejects names with spaces or tabs
        // inside.
        if (name.any { it.isWhitespace() }) { log("El nombre de rama no puede contener espacios."); return }
        CoordinatedBranch.create(project, repo, subs, name, onDone = { createCoordinatedBranchDone(it) })
    }

    private fun switchCoordinatedBranch() {
        val subs = mySubmodules()
        val refs = CoordinatedBranch.coordinated(repo, subs)
        // The list holds only branches present in the super/leader and in every submodule,
        // excluding main/master/develop.
        if (refs.isEmpty()) { log("No hay ramas coordinadas a las que cambiar (existentes en el super/líder y en todos sus submódulos, distintas de main/master/develop)."); return }
        JBPopupFactory.getInstance()
            .createPopupChooserBuilder(refs.toMutableList())
            .setTitle("Cambiar a rama coordinada")
            .setItemChosenCallback { switchCoordinatedBranchChosen(subs, it) }
            .createPopup().showCenteredInCurrentWindow(project)
    }

    private fun mergeCoordinatedBranch() {
        val subs = mySubmodules()
        val refs = CoordinatedBranch.coordinated(repo, subs)
        if (refs.isEmpty()) { log("No hay ramas coordinadas para fusionar (existentes en el super/líder y en todos sus submódulos, distintas de main/master/develop)."); return }
        JBPopupFactory.getInstance()
            .createPopupChooserBuilder(refs.toMutableList())
            .setTitle("Merge coordinado en la rama actual de cada repo")
            .setItemChosenCallback { mergeCoordinatedBranchChosen(subs, it) }
            .createPopup().showCenteredInCurrentWindow(project)
    }

    private fun deleteCoordinatedBranch() {
        val subs = mySubmodules()
        val current = repo.currentBranch?.name
        // No se ofrece borrar la rama actual del superproyecto.
        val refs = CoordinatedBranch.coordinated(repo, subs).filter { it != current }
        if (refs.isEmpty()) {
            log("No hay ramas coordinadas borrables (existentes en el super y en todos los submódulos, distintas de la actual y de main/master/develop).")
            return
        }
        JBPopupFactory.getInstance()
            .createPopupChooserBuilder(refs.toMutableList())
            .setTitle("Borrar rama coordinada")
            .setItemChosenCallback { chosen -> deleteCoordinatedBranchChosen(subs, chosen) }
            .createPopup().showCenteredInCurrentWindow(project)
    }

    /** Pide confirmación y borra la rama coordinada: "Forzar" usa -D, "Seguro" usa -d. */
    private fun confirmAndDeleteCoordinated(name: String, subs: List<GitRepository>) {
        val choice = Messages.showYesNoCancelDialog(
            project,
            "Borrar la rama coordinada «$name» en el superproyecto y ${subs.size} submódulos.\n\n¿Forzar el borrado (-D) aunque tenga commits sin fusionar?",
            "OkoGit: borrar rama coordinada", "Forzar (-D)", "Seguro (-d)", "Cancelar", Messages.getWarningIcon(),
        )
        // YES is the "Forzar (-D)" button and NO is "Seguro (-d)", so force is true only for YES.
        if (choice == Messages.CANCEL) return
        CoordinatedBranch.delete(project, repo, subs, name, choice == Messages.YES, { confirmAndDeleteCoordinatedDone(it) })
    }

    /** Abre el flujo de commit nativo del IDE, preseleccionando los archivos de ESTE repo;
     *  si no está esa acción, usa el commit del proyecto entero. */
    private fun launchCommit() {
        val am = ActionManager.getInstance()
        val files = am.getAction("CheckinFiles")
        // Scoping the commit to this repo's root preselects only its files; when that action is
        // missing, commit falls back to the whole project.
        if (files != null) {
            val ctx = SimpleDataContext.builder()
                .add(CommonDataKeys.PROJECT, project)
                .add(VcsDataKeys.FILE_PATHS, listOf(VcsUtil.getFilePath(repo.root)))
                .build()
            ActionUtil.invokeAction(files, ctx, ActionPlaces.TOOLWINDOW_CONTENT, null, null)
            return
        }
        val checkin = am.getAction("CheckinProject")
        // Both actions may be missing, so the user gets a log line instead of a silent no-op.
        if (checkin == null) {
            log("Acción de commit del IDE no disponible.")
            return
        }
        ActionUtil.invokeAction(checkin, SimpleDataContext.getProjectContext(project), ActionPlaces.TOOLWINDOW_CONTENT, null, null)
    }
}
