/*
 * Builds a state-aware Git Flow chooser for one repository and turns each choice into dialogs and
 * calls to GitFlow operations. open does the git queries in a background task, then hands a popup
 * to the caller on the UI thread. That popup comes from buildPopup, which gets its entries from
 * buildOptions. Each entry holds a lambda, and choosing the entry runs that lambda. The prompt
 * helpers gather names and tag messages through Messages dialogs and stop quietly when a dialog is
 * cancelled or the input is blank. The public start, finish and realign wrappers let other callers
 * reach the same prompts without the popup.
 */
package com.torlavan.okogit.git

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.SimpleListCellRenderer
import com.torlavan.okogit.settings.GitFlowInitDialog
import com.torlavan.okogit.settings.OkoGitSettings
import git4idea.repo.GitRepository

/**
 * The Git Flow popup for one repository. Without a git-flow config it shows just "init"; otherwise
 * it is state-aware: it only offers "download develop" when `origin/develop` exists but the local one
 * doesn't; offers "publish" when the current branch carries a git-flow prefix; and offers
 * "finish" only when the current branch matches that kind's prefix. start/finish that take a
 * name (and release/hotfix finish, which also needs a tag message) prompt in a follow-up dialog
 * driven by Messages.showInputDialog.
 */
object GitFlowMenu {

  /**
   * Repository queries run off the UI thread in a cancellable task, and the show callback is
   * invoked only later, on the UI thread, with a finished popup.
   */
  fun open(project: Project, repo: GitRepository, show: (JBPopup) -> Unit) {
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, "OkoGit: Git Flow…", true) {
      override fun run(indicator: ProgressIndicator) {
        val config = GitFlow.readConfig(repo)
        // A config whose persisted flag is false is written with GitFlow.persistConfig before the
        // menu is built; a null config skips this step.
        if (config != null && !config.persisted) GitFlow.persistConfig(repo, config)
        val master = GitFlow.detectMaster(repo)
        // Both develop flags stay false when there is no config, which matches buildOptions
        // offering only init in that case.
        val developLocal = config != null && GitFlow.localBranchExists(repo, config.develop)
        val developRemote = config != null && GitFlow.remoteBranchExists(repo, config.develop)
        ApplicationManager.getApplication().invokeLater {
          // The project may have been closed while the background queries ran, so no popup is
          // built for a disposed project.
          if (project.isDisposed) return@invokeLater
          show(buildPopup(project, repo, config, master, developLocal, developRemote))
        }
      }
    })
  }

  /**
   * label is both the displayed text and the text that popup filtering matches, and invoke runs
   * when the entry is chosen.
   */
  private data class FlowOption(val label: String, val invoke: () -> Unit)

  internal fun buildPopup(
    project: Project,
    repo: GitRepository,
    config: GitFlowConfig?,
    master: String,
    developLocal: Boolean,
    developRemote: Boolean,
  ): JBPopup = JBPopupFactory.getInstance()
    .createPopupChooserBuilder(buildOptions(project, repo, config, master, developLocal, developRemote))
    .setTitle("${repo.root.name}: Git Flow")
    .setRenderer(SimpleListCellRenderer.create { label, value, _ ->
      if (value != null) {
        // The renderer can receive a null value, so the label is only filled in for a real option.
        label.text = value.label
        label.icon = AllIcons.Vcs.Branch
      }
    })
    .setNamerForFiltering { it.label }
    .setItemChosenCallback { it.invoke() }
    .createPopup()

  private fun buildOptions(
    project: Project,
    repo: GitRepository,
    config: GitFlowConfig?,
    master: String,
    developLocal: Boolean,
    developRemote: Boolean,
  ): List<FlowOption> {
    // With no git-flow config, init is the only action offered and no branch state is consulted.
    if (config == null) {
      return listOf(FlowOption("Git Flow: init…") { promptInit(project, repo, master) })
    }
    val cur = repo.currentBranch?.name
    val options = mutableListOf<FlowOption>()

    // For example, if origin/develop exists but there is no local develop, a download entry is
    // added ahead of everything else.
    if (developRemote && !developLocal) {
      options += FlowOption("Descargar ${config.develop}") {
        GitFlow.downloadDevelop(project, repo, config)
      }
    }

    val gitflowPrefixes = listOf(config.featurePrefix, config.releasePrefix, config.hotfixPrefix)
    // Empty prefixes are skipped because every string starts with an empty string. With
    // featurePrefix "feature/" and a current branch of "feature/login", Publish (feature/login) is
    // offered. A detached HEAD gives a null cur, so no publish or finish entries appear.
    if (cur != null && gitflowPrefixes.any { it.isNotEmpty() && cur.startsWith(it) }) {
      options += FlowOption("Publish ($cur)") { GitFlow.publish(project, repo, cur) }
    }

    options += FlowOption("Feature: start…") { promptStart(project, repo, config, Kind.FEATURE) }
    if (cur != null && config.featurePrefix.isNotEmpty() && cur.startsWith(config.featurePrefix)) {
      options += FlowOption("Feature: finish ($cur)") { finishFeature(project, repo, config, cur) }
    }

    // The lite setting swaps release start and finish for a lite release plus a develop realign,
    // while hotfix entries are offered in both modes.
    if (OkoGitSettings.getInstance().gitFlowLite) {
      options += FlowOption("Release (lite)…") { promptReleaseLite(project, repo, config) }
      options += FlowOption("Re-alinear ${config.develop} a ${config.master}") {
        GitFlow.realignDevelop(project, repo, config)
      }
    } else {
      options += FlowOption("Release: start…") { promptStart(project, repo, config, Kind.RELEASE) }
      if (cur != null && config.releasePrefix.isNotEmpty() && cur.startsWith(config.releasePrefix)) {
        options += FlowOption("Release: finish ($cur)") {
          // The version is the branch name minus its prefix: "release/1.2.0" with prefix
          // "release/" gives "1.2.0".
          promptFinish(project, repo, config, cur, cur.removePrefix(config.releasePrefix), Kind.RELEASE)
        }
      }
    }

    options += FlowOption("Hotfix: start…") { promptStart(project, repo, config, Kind.HOTFIX) }
    if (cur != null && config.hotfixPrefix.isNotEmpty() && cur.startsWith(config.hotfixPrefix)) {
      options += FlowOption("Hotfix: finish ($cur)") {
        promptFinish(project, repo, config, cur, cur.removePrefix(config.hotfixPrefix), Kind.HOTFIX)
      }
    }

    return options
  }

  /**
   * This uses the same test as the Publish entry: true only when some non-empty feature, release
   * or hotfix prefix starts the branch name.
   */
  fun onGitflowBranch(config: GitFlowConfig, branch: String): Boolean =
    listOf(config.featurePrefix, config.releasePrefix, config.hotfixPrefix).any {
      it.isNotEmpty() && branch.startsWith(it)
    }

  fun startFeature(project: Project, repo: GitRepository, config: GitFlowConfig) =
    promptStart(project, repo, config, Kind.FEATURE)

  fun finishFeature(project: Project, repo: GitRepository, config: GitFlowConfig, branch: String) {
    // The task is not cancellable. It only checks for origin/<branch> off the UI thread, and the
    // confirmation dialog then runs on the UI thread.
    ProgressManager.getInstance().run(object : Task.Backgroundable(
      project, "OkoGit: preparando finish de $branch…", false,
    ) {
      override fun run(indicator: ProgressIndicator) {
        val hasRemote = GitFlow.remoteBranchExists(repo, branch)
        ApplicationManager.getApplication().invokeLater {
          if (project.isDisposed) return@invokeLater
          val remoteNote = if (hasRemote) " y borrar la rama remota origin/$branch"
                           else " (no hay rama remota origin/$branch que borrar)"
          val yesText = if (hasRemote) "Subir develop y borrar remota" else "Subir develop"
          // Yes pushes develop and deletes the remote branch only if it was found, No finishes
          // locally with the defaults, and Cancel or closing the dialog does nothing.
          when (Messages.showYesNoCancelDialog(
            project,
            "Se fusionará '$branch' en '${config.develop}' (merge --no-ff) y se borrará la rama local.\n\n" +
              "¿Subir además '${config.develop}' a origin$remoteNote?",
            "Git Flow: finalizar $branch",
            yesText, "Solo local", "Cancelar",
            Messages.getQuestionIcon(),
          )) {
            Messages.YES -> GitFlow.featureFinish(project, repo, config, branch, pushDevelop = true, deleteRemote = hasRemote)
            Messages.NO -> GitFlow.featureFinish(project, repo, config, branch)
            else -> {}
          }
        }
      }
    })
  }
  fun startRelease(project: Project, repo: GitRepository, config: GitFlowConfig) =
    promptStart(project, repo, config, Kind.RELEASE)

  fun startReleaseLite(project: Project, repo: GitRepository, config: GitFlowConfig) =
    promptReleaseLite(project, repo, config)

  fun realignDevelop(project: Project, repo: GitRepository, config: GitFlowConfig) =
    GitFlow.realignDevelop(project, repo, config)

  /** La release lite: pide la versión y el mensaje del tag, confirma lo que va a hacer y la ejecuta. */
  private fun promptReleaseLite(project: Project, repo: GitRepository, config: GitFlowConfig) {
    // A cancelled dialog returns null and ends the flow here, and whitespace-only input is trimmed
    // to empty and rejected just below.
    val version = Messages.showInputDialog(
      project,
      "Versión del release (tag ${config.versionTagPrefix}<versión>).\n" +
        "El bump debe estar ya commiteado en '${config.develop}'.",
      "Git Flow Lite: publicar release", null,
    )?.trim() ?: return
    if (version.isEmpty()) return
    val defaultMsg = "Release $version"
    val tagMessage = Messages.showInputDialog(
      project, "Mensaje del tag ${config.versionTagPrefix}$version:",
      "Git Flow Lite: publicar release", null, defaultMsg, null,
    )?.trim() ?: return
    // An empty tag message falls back to the default, so version "1.2.0" is tagged with "Release
    // 1.2.0".
    val msg = tagMessage.ifEmpty { defaultMsg }
    val confirm = Messages.showYesNoDialog(
      project,
      "Se hará:\n" +
        "• checkout ${config.master} + merge --no-ff ${config.develop}\n" +
        "• tag ${config.versionTagPrefix}$version\n" +
        "• checkout ${config.develop} + merge --ff-only ${config.master} (re-alinea develop)\n" +
        "• push de ${config.master}, el tag y ${config.develop}\n\n¿Continuar?",
      "Git Flow Lite: publicar release", "Publicar", "Cancelar",
      Messages.getQuestionIcon(),
    )
    // The release runs only on an explicit Publish. Any other answer leaves the repository
    // untouched.
    if (confirm == Messages.YES) GitFlow.releaseLite(project, repo, config, version, msg)
  }
  fun startHotfix(project: Project, repo: GitRepository, config: GitFlowConfig) =
    promptStart(project, repo, config, Kind.HOTFIX)

  /**
   * If [branch] is a git-flow branch, run the matching finish flow (prompting for names/messages
   * as needed) and return true; otherwise return false.
   */
  fun finishCurrent(project: Project, repo: GitRepository, config: GitFlowConfig, branch: String): Boolean {
    // The prefixes are tested feature, release, hotfix in that order, so if one prefix is a prefix
    // of another, the earlier kind wins.
    return when {
      config.featurePrefix.isNotEmpty() && branch.startsWith(config.featurePrefix) -> {
        finishFeature(project, repo, config, branch); true
      }
      config.releasePrefix.isNotEmpty() && branch.startsWith(config.releasePrefix) -> {
        promptFinish(project, repo, config, branch, branch.removePrefix(config.releasePrefix), Kind.RELEASE); true
      }
      config.hotfixPrefix.isNotEmpty() && branch.startsWith(config.hotfixPrefix) -> {
        promptFinish(project, repo, config, branch, branch.removePrefix(config.hotfixPrefix), Kind.HOTFIX); true
      }
      else -> false
    }
  }

  fun promptInit(project: Project, repo: GitRepository, master: String) {
    // The init dialog is seeded with the detected master name, and initFlow runs only when the
    // user confirms with OK.
    val dialog = GitFlowInitDialog(project, master)
    if (dialog.showAndGet()) GitFlow.initFlow(project, repo, dialog.result())
  }

  private enum class Kind { FEATURE, RELEASE, HOTFIX }

  private fun promptStart(project: Project, repo: GitRepository, config: GitFlowConfig, kind: Kind) {
    // Only the prompt text differs per kind, and the entered name is later passed unchanged to the
    // matching start operation.
    val (message, title) = when (kind) {
      Kind.FEATURE -> "Nombre de la feature:" to "Git Flow: nueva feature"
      Kind.RELEASE -> "Versión de la release (p. ej. 1.2.0):" to "Git Flow: nueva release"
      Kind.HOTFIX  -> "Versión del hotfix (p. ej. 1.2.1):" to "Git Flow: nuevo hotfix"
    }
    // Cancelling returns null and ends the prompt, so no branch is started.
    val name = Messages.showInputDialog(project, message, title, null)?.trim() ?: return
    if (name.isEmpty()) return
    when (kind) {
      Kind.FEATURE -> GitFlow.featureStart(project, repo, config, name)
      Kind.RELEASE -> GitFlow.releaseStart(project, repo, config, name)
      Kind.HOTFIX  -> GitFlow.hotfixStart(project, repo, config, name)
    }
  }

  private fun promptFinish(
    project: Project, repo: GitRepository, config: GitFlowConfig,
    branch: String, version: String, kind: Kind,
  ) {
    // A kind other than RELEASE gets the hotfix wording, so branch "hotfix/1.2.1" defaults to
    // "Hotfix 1.2.1".
    val defaultMsg = when (kind) {
      Kind.RELEASE -> "Release $version"
      else -> "Hotfix $version"
    }
    // The default message is prefilled in the dialog, so the user can accept it or edit it before
    // the finish runs.
    val tagMessage = Messages.showInputDialog(
      project, "Mensaje del tag ${config.versionTagPrefix}$version:",
      "Git Flow: finalizar $branch", null, defaultMsg, null,
    )?.trim() ?: return
    val msg = tagMessage.ifEmpty { defaultMsg }
    when (kind) {
      // Feature finishes go through finishFeature instead, so this branch only completes the
      // exhaustive when.
      Kind.FEATURE -> {}
      Kind.RELEASE -> GitFlow.releaseFinish(project, repo, config, branch, version, msg)
      Kind.HOTFIX  -> GitFlow.hotfixFinish(project, repo, config, branch, version, msg)
    }
  }
}
