package org.melmevik.compose.render

/** The polygon loops an outline path flattens to. */
internal fun PolyPath.outlines(): List<FloatArray> {
    // Points are packed as x,y pairs, and each finished loop is copied out at its exact length.
    val out = ArrayList<FloatArray>()
    var cur = FloatArray(16)
    var n = 0
    fun addPoint(x: Float, y: Float) {
        if (n + 2 > cur.size) cur = cur.copyOf(cur.size * 2)
        cur[n++] = x; cur[n++] = y
    }
    fun endLoop() {
        // Fewer than three points (six floats) cannot enclose an area, so such loops are dropped.
        if (n >= 6) out.add(cur.copyOf(n))
        n = 0
    }
    visit(object : PolyPath.Visitor {
        override fun moveTo(x: Float, y: Float) {
            endLoop(); addPoint(x, y)
        }

        override fun lineTo(x: Float, y: Float) {
            addPoint(x, y)
        }

        override fun tangentArcTo(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float) {
            // Coarse approximation: the corner and the end point, no arc.
            addPoint(x1, y1); addPoint(x2, y2)
        }

        override fun close() {
            endLoop()
        }
    })
    // A path that ends without close() still gets its last loop.
    endLoop()
    return out
}
