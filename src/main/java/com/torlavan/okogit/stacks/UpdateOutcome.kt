package com.torlavan.okogit.stacks

/** Resultado del empuje de UN componente. */
data class UpdateOutcome(val componentKey: String, val ok: Boolean, val message: String)
