package com.torlavan.okogit.stacks

/** ¿El stack es actualizable por su tipo? [ok] = se puede actualizar;
 *  [message] = el motivo cuando no. */
data class UpdateReadiness(val ok: Boolean, val message: String)
