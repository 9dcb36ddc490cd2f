package com.torlavan.okogit.stacks

/** Resultado del empuje de una plataforma (todos los componentes marcados). */
data class UpdateResult(val outcomes: List<UpdateOutcome>) {
    /**
     * An empty outcome list counts as failure, not success.
     */
    val allOk: Boolean get() = outcomes.isNotEmpty() && outcomes.all { it.ok }
}
