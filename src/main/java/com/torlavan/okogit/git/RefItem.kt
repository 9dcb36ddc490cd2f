/*
 * Immutable value pairing a ref name with its kind, LOCAL branch or TAG, and a current flag.
 */
package com.torlavan.okogit.git

data class RefItem(val name: String, val kind: Kind, val current: Boolean) {
    enum class Kind { LOCAL, TAG }
}
