package com.torlavan.okogit.toolwindow

import com.torlavan.okogit.settings.UserCommand
import javax.swing.JButton

/** Aplica el color del comando al botón como icono anillo (o ninguno). */
internal fun JButton.applyScriptColor(cmd: UserCommand) {
    // A blank color string clears any icon set before.
    val color = cmd.color.takeIf { it.isNotBlank() }?.let { RepoStatusUi.parseColor(it) }
    icon = color?.let { RingIcon(it) }
}
