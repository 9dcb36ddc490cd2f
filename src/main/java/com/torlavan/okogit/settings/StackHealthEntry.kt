/*
 * Mutable holder for one named stack's check results: comparison and update outcomes, their
 * messages, and when the check ran.
 */
package com.torlavan.okogit.settings

import kotlin.jvm.JvmField

class StackHealthEntry {
    @JvmField var name: String = ""
    @JvmField var ok: Boolean = false
    @JvmField var message: String = ""
    @JvmField var okUpdate: Boolean = false
    @JvmField var updateMessage: String = ""
    @JvmField var checkedAt: Long = 0
}
