/*
 * Column titled "Componente" whose model value is always empty text.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.util.ui.ColumnInfo

private class ComponentNameColumn : ColumnInfo<VersionsPanel.Row, String>("Componente") { override fun valueOf(r: VersionsPanel.Row): String = "" }
