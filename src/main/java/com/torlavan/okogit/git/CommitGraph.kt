package com.torlavan.okogit.git

/**
 * Grafo de commits estilo "gitk" (una línea por commit).
 *
 * Asigna a cada commit una columna (lane). Cada carril "espera" a un commit
 * (el siguiente de esa línea visual). Al llegar un commit se lo captura, y su
 * padre continúa en el mismo carril; los padres de merge nacen en otros carriles.
 * Por fila se guardan los carriles que entran/salen y las columnas de los padres
 * de cada commit.
 */
object CommitGraph {

    /**
     * @param pinned columna fija por hash.
     * @param reservedLanes los primeros N carriles quedan reservados: los carriles
     * libres para commits nuevos solo se buscan a partir de N.
     */
    fun layout(
        commits: List<CommitInfo>,
        pinned: Map<String, Int> = emptyMap(),
        reservedLanes: Int = 0
    ): List<GraphRow> {
        val lanes = ArrayList<String?>() // hash esperado por carril (null = libre)
        val rows = ArrayList<GraphRow>(commits.size)

        for (c in commits) {
            // Snapshot taken before any change, so the row records the lanes as they arrived at
            // this commit.
            val beforeList = lanes.toList()
            val expecting = lanes.indices.filter { lanes[it] == c.hash }

            // 1) Columna del commit: la fijada, si procede; si no, la más a la
            //    izquierda de las que lo esperan, o un carril nuevo si nadie lo espera.
            val forced = forcedCol(pinned, lanes, reservedLanes, c.hash, expecting)
            // A usable pinned column wins over both rules. Several lanes can expect the same hash
            // when branches converge on it, and the leftmost is kept.
            val nodeCol = forced ?: if (expecting.isEmpty()) claim(pinned, lanes, reservedLanes, c.hash) else expecting.min()

            // 2) Cerrar todo carril que esperaba a este commit (merges convergen aquí)
            for (i in expecting) if (i != nodeCol) lanes[i] = null

            // 3) Asegurar que existe el carril de la columna del commit
            while (lanes.size <= nodeCol) lanes.add(null)

            // Columnas de los padres (el hijo se dibuja saliendo de [nodeCol]).
            val parentCols = LinkedHashSet<Int>()
            if (c.parents.isEmpty()) {
                lanes[nodeCol] = null // commit raíz: la línea termina
            } else {
                lanes[nodeCol] = c.parents[0] // el primer padre hereda el carril
                parentCols.add(nodeCol)
                for (k in 1 until c.parents.size) {
                    val p = c.parents[k]
                    // Reusing a lane that already waits for this parent keeps one lane per hash,
                    // so lines from two children meet instead of running in parallel.
                    val existing = lanes.indexOf(p) // p ya espera en otro carril: converge
                    val col = if (existing >= 0) existing else claim(pinned, lanes, reservedLanes, p)
                    lanes[col] = p
                    parentCols.add(col)
                }
            }
            // podar carriles finales vacíos para que el ancho no crezca de más
            while (lanes.isNotEmpty() && lanes[lanes.size - 1] == null) lanes.removeAt(lanes.size - 1)

            // 4) Guardar el layout de la fila: carriles antes/después + cols de padres
            //    + ancho máximo de esta fila
            val afterList = lanes.toList()
            // A root commit can sit beyond the pruned lanes. For example, a root at column 4 with
            // 2 lanes left after pruning still gives a width of 5.
            val laneCount = maxOf(beforeList.size, afterList.size, nodeCol + 1)
            rows.add(GraphRow(c, RowGraph(nodeCol, beforeList, afterList, parentCols, laneCount)))
        }

        return rows
    }

    /**
     * Primer carril libre a partir de la zona reservada (≥ [reservedLanes]); crea
     * uno nuevo si no hay ninguno libre.
     */
    private fun firstFree(reservedLanes: Int, lanes: MutableList<String?>): Int {
        // The result is always at least reservedLanes. With reservedLanes 3 and 1 lane, the list
        // is padded to 3 and index 3 is returned.
        for (i in reservedLanes until lanes.size) if (lanes[i] == null) return i
        while (lanes.size < reservedLanes) lanes.add(null) // rellenar la zona reservada
        lanes.add(null)
        return lanes.size - 1
    }

    /**
     * Columna fijada para este commit si ya lo está esperando, o si está libre y
     * ningún carril fuera de la zona reservada lo espera; null en otro caso.
     */
    private fun forcedCol(
        pinned: Map<String, Int>,
        lanes: MutableList<String?>,
        reservedLanes: Int,
        hash: String,
        expecting: List<Int>
    ): Int? {
        val col = pinned[hash] ?: return null
        // Su linaje ya está en la columna fijada
        if (col in expecting) return col

        // Growing the list here keeps lanes[col] in range. Trailing empty lanes are pruned after
        // the row is built.
        while (lanes.size <= col) lanes.add(null)
        if (lanes[col] != null) return null // columna ocupada
        // Si lo espera un carril fuera de la zona reservada, se sigue ese linaje
        if (expecting.any { it >= reservedLanes }) return null
        return col
    }

    /** Columna fijada del commit si está libre; si no, el primer carril libre. */
    private fun claim(
        pinned: Map<String, Int>,
        lanes: MutableList<String?>,
        reservedLanes: Int,
        hash: String
    ): Int {
        val col = pinned[hash]
        if (col != null) {
            while (lanes.size <= col) lanes.add(null)
            if (lanes[col] == null) return col
        }
        return firstFree(reservedLanes, lanes)
    }
}
