/*
 * Runs a shell command inside a local podman container through GitCli.exec with a 300-second
 * timeout. It folds stdout plus stderr into an SshDeploy.Result and substitutes a default message
 * when that output is blank.
 */
package com.torlavan.okogit.util

/** `podman exec` único en la máquina local (sin SSH). */
object PodExec {

    fun exec(workDir: String, container: String, command: String): SshDeploy.Result {
        if (container.isBlank()) return SshDeploy.Result(false, "podman", "contenedor vacío")
        val out = GitCli.exec(workDir, listOf("podman", "exec", container, "sh", "-c", command), 300_000)
        val msg = (out.stdout + out.stderr).trim()
        return if (out.exitCode == 0) SshDeploy.Result(true, "podman", msg.ifBlank { "OK" })
        else SshDeploy.Result(false, "podman", msg.ifBlank { "podman exec exit ${out.exitCode}" })
    }
}
