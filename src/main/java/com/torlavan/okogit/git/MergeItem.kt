/*
 * Holds a name with a remote flag; equality compares both values.
 */
package com.torlavan.okogit.git

data class MergeItem(val name: String, val remote: Boolean)
