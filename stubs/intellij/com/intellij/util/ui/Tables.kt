// Stand-in for the IntelliJ Platform API (not the IDE's code): a table model over a list of items,
// with one ColumnInfo per column giving its name, value and renderer.
package com.intellij.util.ui

import javax.swing.table.AbstractTableModel
import javax.swing.table.TableCellRenderer

abstract class ColumnInfo<Item, Aspect>(val name: String) {
    abstract fun valueOf(item: Item): Aspect?
    open fun isCellEditable(item: Item): Boolean = false
    open fun setValue(item: Item, value: Aspect) {}
    open fun getRenderer(item: Item): TableCellRenderer? = null
    open fun getComparator(): Comparator<Item>? = null
    open fun getColumnClass(): Class<*> = Any::class.java
    override fun toString() = name
}

open class ListTableModel<Item>(vararg columnInfos: ColumnInfo<Item, *>) : AbstractTableModel() {
    val columnInfos: Array<out ColumnInfo<Item, *>> = columnInfos
    private var list: List<Item> = emptyList()

    /** The rows; setting them replaces all rows at once. */
    var items: List<Item>
        get() = list
        set(value) { list = ArrayList(value); fireTableDataChanged() }

    fun getItem(row: Int): Item = list[row]

    override fun getRowCount() = list.size
    override fun getColumnCount() = columnInfos.size
    override fun getColumnName(column: Int) = columnInfos[column].name
    override fun getColumnClass(column: Int): Class<*> = columnInfos[column].getColumnClass()
    override fun getValueAt(row: Int, column: Int): Any? = columnInfos[column].valueOf(list[row])
    override fun isCellEditable(row: Int, column: Int) = columnInfos[column].isCellEditable(list[row])

    @Suppress("UNCHECKED_CAST")
    override fun setValueAt(value: Any?, row: Int, column: Int) {
        (columnInfos[column] as ColumnInfo<Item, Any?>).setValue(list[row], value)
        fireTableCellUpdated(row, column)
    }
}
