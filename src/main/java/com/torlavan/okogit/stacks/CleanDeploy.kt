package com.torlavan.okogit.stacks

/**
 * Despliegue genérico con "despliegue limpio" opcional y CONFIRMADO: si el remoto tiene
 * elementos que el local NO tiene (se borrarían), se listan y se pide confirmación antes de borrar.
 */
fun deployWithOptionalClean(
    project: com.intellij.openapi.project.Project,
    workDir: String,
    localDir: java.io.File,
    host: String,
    remoteDir: String,
    excludes: List<String>,
    chmod: String,
    userGroup: String,
    clean: Boolean,
    componentLabel: String,
): com.torlavan.okogit.util.SshDeploy.Result {
    // Without clean, nothing is previewed and nothing is asked.
    if (!clean) return com.torlavan.okogit.util.SshDeploy.deployDir(workDir, localDir, host, remoteDir, excludes, chmod, userGroup)
    val extras = com.torlavan.okogit.util.SshDeploy.previewDeletions(workDir, localDir, host, remoteDir, excludes)
    // Sin vista previa (null) o sin elementos solo-remoto: se despliega sin preguntar.
    if (!extras.isNullOrEmpty()) {
        var confirmed = false
        // The dialog runs on the UI thread, and invokeAndWait blocks this thread until the user
        // answers, so confirmed is set before it is read below.
        com.intellij.openapi.application.ApplicationManager.getApplication().invokeAndWait {
            confirmed = com.intellij.openapi.ui.Messages.showYesNoDialog(
                project,
                "El remoto tiene ${extras.size} elemento(s) que el local NO tiene, en «$componentLabel»:\n\n" +
                    extras.joinToString("\n") { "• $it" } +
                    "\n\nCon despliegue limpio se BORRARÁN. ¿Continuar?",
                "OkoGit: despliegue limpio — $componentLabel",
                "Borrar y desplegar", "Cancelar",
                com.intellij.openapi.ui.Messages.getWarningIcon(),
            ) == com.intellij.openapi.ui.Messages.YES
        }
        // Anything but YES cancels, including closing the dialog: a failed Result is returned and
        // nothing is deployed.
        if (!confirmed) return com.torlavan.okogit.util.SshDeploy.Result(false, "-",
            "despliegue limpio cancelado por el usuario (había elementos solo-remoto)")
    }
    return com.torlavan.okogit.util.SshDeploy.deployDir(workDir, localDir, host, remoteDir, excludes, chmod, userGroup, delete = true)
}
