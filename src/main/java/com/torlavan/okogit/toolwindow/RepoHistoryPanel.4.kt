package com.torlavan.okogit.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.torlavan.okogit.git.GitFlow
import com.torlavan.okogit.git.GitFlowConfig
import com.torlavan.okogit.git.GitFlowMenu
import com.torlavan.okogit.settings.OkoGitSettings
import git4idea.repo.GitRepository
import javax.swing.JButton
import javax.swing.JPanel

class RepoHistoryPanel(
    private val project: Project,
    private val repo: GitRepository,
    parentDisposable: Disposable,
) : Disposable {

    /** Grupo de botones de las acciones Git Flow. */
    private val gitFlowGroup = JPanel()

    /** Reconstruye el grupo Git Flow según la configuración y la rama actual. */
    private fun rebuildGitFlow(
        config: GitFlowConfig?,
        master: String?,
        current: String?,
        developLocal: Boolean,
        developRemote: Boolean,
        developBehind: Boolean = false,
    ) {
        // Clears the old buttons first; otherwise every rebuild would append a second copy of the
        // whole group.
        gitFlowGroup.removeAll()
        // A null config leaves only the init button; every other action needs the branch names and
        // prefixes from config.
        if (config == null) {
            gitFlowGroup.button("init…", "<html>Inicializa Git Flow en este repo: fija la rama de producción/integración y los prefijos en <b>gitflow.*</b> y crea <b>develop</b> si falta.</html>") {
                GitFlowMenu.promptInit(project, repo, master)
            }
        } else {
            // Solo-remoto: crear la rama desde origin antes de operar.
            if (developRemote && !developLocal) {
                gitFlowGroup.button(
                    "Descargar ${config.develop}",
                    "<html>Crea la rama local <b>${config.develop}</b> siguiendo <b>origin/${config.develop}</b> " +
                        "(git fetch + branch --track). Necesaria para empezar features/releases en un clon recién poblado.</html>",
                ) { GitFlow.downloadDevelop(project, repo, config) }
            }
            gitFlowGroup.button(
                "Feature: start…",
                "<html>Crea una rama <b>${config.featurePrefix}&lt;nombre&gt;</b> desde <b>${config.develop}</b>.</html>",
            ) { GitFlowMenu.startFeature(project, repo, config) }

            // Lite (sin rama release/*): reemplaza el start de release
            // con un atajo que mergea a master+tag y empuja, y ofrece re-alinear develop
            // (para los casos en que el release se hizo a mano y develop quedó atrás).
            if (OkoGitSettings.getInstance().gitFlowLite) {
                gitFlowGroup.button(
                    "Release (lite)…",
                    "<html>Publica un release <b>sin rama release/*</b>: merge <b>${config.develop}→${config.master}</b> (--no-ff) + tag, y re-alinea <b>${config.develop}</b> a <b>${config.master}</b> por fast-forward. Sube master, tag y develop.<br>El <b>bump</b> debe estar ya commiteado en <b>${config.develop}</b>.</html>",
                ) { GitFlowMenu.startReleaseLite(project, repo, config) }
                // developBehind defaults to false, so the realign button appears only in lite mode
                // and only when the caller passes true.
                if (developBehind) {
                    gitFlowGroup.button(
                        "Re-alinear ${config.develop}",
                        "<html>Pone <b>${config.master}</b> al día con <b>origin/${config.master}</b> y adelanta " +
                            "<b>${config.develop}</b> hasta él por <b>fast-forward</b> (para cuando el release se hizo " +
                            "a mano). No fuerza: si alguna rama diverge, aborta y avisa.</html>",
                    ) { GitFlowMenu.realignDevelop(project, repo, config) }
                }
            } else {
                gitFlowGroup.button(
                    "Release: start…",
                    "<html>Crea una rama <b>${config.releasePrefix}&lt;versión&gt;</b> desde <b>${config.develop}</b>.</html>",
                ) { GitFlowMenu.startRelease(project, repo, config) }
            }
            gitFlowGroup.button(
                "Hotfix: start…",
                "<html>Crea una rama <b>${config.hotfixPrefix}&lt;versión&gt;</b> desde <b>${config.master}</b>.</html>",
            ) { GitFlowMenu.startHotfix(project, repo, config) }

            // A null current branch shows neither Finish nor Publish, and neither does a branch
            // that onGitflowBranch rejects.
            if (current != null && GitFlowMenu.onGitflowBranch(config, current)) {
                gitFlowGroup.button(
                    "Finish ($current)",
                    "<html>Finaliza <b>$current</b>: merge --no-ff a su destino (y crea el tag de versión en release/hotfix), " +
                        "y borra la rama local.<br>En features pregunta si además subir <b>${config.develop}</b> a origin " +
                        "y borrar la rama remota.</html>",
                ) { GitFlowMenu.finishCurrent(project, repo, config, current) }
                gitFlowGroup.button(
                    "Publish ($current)",
                    "Publica la rama actual en el remoto (git push -u origin $current).",
                ) { GitFlow.publish(project, repo, current) }
            }
        }
        // After removeAll and adding components, Swing needs revalidate to redo the layout and
        // repaint to clear stale pixels; without them the old buttons can stay on screen.
        gitFlowGroup.revalidate()
        gitFlowGroup.repaint()
    }

}
