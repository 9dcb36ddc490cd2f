/*
 * Shows a modal form for git-flow initialization, with the production branch prefilled from the
 * constructor and fixed defaults in the other fields. The integration branch defaults to develop,
 * the prefixes to feature/, release/ and hotfix/, and the version tag prefix to v. Validation
 * checks only the two branch names. result() reads the current field texts each time it is called
 * and builds a GitFlowConfig from them.
 */
package com.torlavan.okogit.settings

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import com.torlavan.okogit.git.GitFlowConfig
import javax.swing.JComponent

/**
 * Diálogo de `git flow init`: muestra las ramas y prefijos de git-flow, que se
 * pueden ajustar antes de inicializar.
 */
class GitFlowInitDialog(
    project: Project?,
    master: String,
) : DialogWrapper(project) {

    private val masterField = JBTextField(master).apply { columns = 24 }
    private val developField = JBTextField("develop").apply { columns = 24 }
    private val featureField = JBTextField("feature/").apply { columns = 24 }
    private val releaseField = JBTextField("release/").apply { columns = 24 }
    private val hotfixField = JBTextField("hotfix/").apply { columns = 24 }
    private val tagField = JBTextField("v").apply { columns = 24 }

    /**
     * The fields are declared above, so they already exist when init() builds the center panel
     * through createCenterPanel.
     */
    init {
        title = "OkoGit: Git Flow init"
        init()
    }

    override fun createCenterPanel(): JComponent = FormBuilder.createFormBuilder()
        .addLabeledComponent("Rama de producción:", masterField)
        .addLabeledComponent("Rama de integración:", developField)
        .addLabeledComponent("Prefijo feature:", featureField)
        .addLabeledComponent("Prefijo release:", releaseField)
        .addLabeledComponent("Prefijo hotfix:", hotfixField)
        .addLabeledComponent("Prefijo de tag de versión:", tagField)
        .panel

    /**
     * isBlank also rejects whitespace-only input such as "  ". Empty prefixes pass.
     */
    override fun doValidate(): ValidationInfo? = when {
        masterField.text.isBlank() -> ValidationInfo("Indica la rama de producción.", masterField)
        developField.text.isBlank() -> ValidationInfo("Indica la rama de integración.", developField)
        else -> null
    }

    /**
     * Each value is trimmed, so " develop " becomes "develop".
     */
    fun result(): GitFlowConfig = GitFlowConfig(
        master = masterField.text.trim(),
        develop = developField.text.trim(),
        featurePrefix = featureField.text.trim(),
        releasePrefix = releaseField.text.trim(),
        hotfixPrefix = hotfixField.text.trim(),
        versionTagPrefix = tagField.text.trim(),
    )
}
