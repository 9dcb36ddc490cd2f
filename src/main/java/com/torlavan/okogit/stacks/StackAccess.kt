package com.torlavan.okogit.stacks

/** Método de acceso a una stack remota. */
data class StackAccess(val id: String, val label: String)
