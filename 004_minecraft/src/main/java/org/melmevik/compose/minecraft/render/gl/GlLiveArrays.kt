package org.melmevik.compose.minecraft.render.gl

import java.util.ArrayList

/**
 * Vertex and color arrays for live entries, recycled from one frame to the next. Each [take]
 * hands out one verts/colors pair.
 */
object GlLiveArrays {
    private const val MAX_ARRAYS = 1024
    private const val MAX_VERTICES = 131_072

    /** How many free slots from [head] take scans for an EXACT size match before it allocates. */
    private const val SCAN = 64

    private val EMPTY_VERTS = FloatArray(0)
    private val EMPTY_COLORS = IntArray(0)

    /** Pairs from the previous frame, reusable from [head] on. */
    private var freeVerts = ArrayList<FloatArray>()
    private var freeColors = ArrayList<IntArray>()

    /** Pairs taken this frame. */
    private var usedVerts = ArrayList<FloatArray>()
    private var usedColors = ArrayList<IntArray>()

    /** Next unclaimed free slot; slots before it are this frame's claimed pairs. */
    private var head = 0
    private var usedVertices = 0

    /** The pair from the last [take]; empty after [endFrame]. */
    var verts = EMPTY_VERTS
        private set
    var colors = EMPTY_COLORS
        private set

    init {
        GlFrames.ensure()
    }

    /**
     * Claim space for one entry, recycling an EXACT vertex-count match from the head or
     * allocating. Returns false when the frame's array cap or vertex cap would be exceeded.
     */
    fun take(count: Int): Boolean {
        // Written as a subtraction so usedVertices + count cannot overflow.
        if (usedColors.size >= MAX_ARRAYS || count > MAX_VERTICES - usedVertices) return false
        var resultVerts: FloatArray
        var resultColors: IntArray
        val freeColors = freeColors
        val freeVerts = freeVerts
        val scanEnd = minOf(freeColors.size, head + SCAN)
        var hit = head
        // Only the first SCAN free slots from head are checked, bounding the cost of a miss.
        while (hit < scanEnd && freeColors[hit].size != count) hit++
        if (hit < scanEnd) {
            resultColors = freeColors[hit]
            resultVerts = freeVerts[hit]
            // The hit is swapped into head and head advances, so claimed pairs stay before head
            // and are never handed out twice in a frame.
            freeColors[hit] = freeColors[head]
            freeVerts[hit] = freeVerts[head]
            freeColors[head] = resultColors
            freeVerts[head] = resultVerts
            head++
        } else {
            resultColors = IntArray(count)
            // Four floats per vertex: count 3 gives 12 floats and 3 colors.
            resultVerts = FloatArray(count * 4)
        }
        usedColors.add(resultColors)
        usedVerts.add(resultVerts)
        usedVertices += count
        colors = resultColors
        verts = resultVerts
        return true
    }

    /** Promote the frame's used pairs to the free set and clear the accessors. */
    fun endFrame() {
        // The lists swap roles, so no list is allocated per frame; free pairs left unclaimed are
        // dropped here.
        val spareA = freeVerts
        val spareB = freeColors
        spareA.clear()
        spareB.clear()
        freeVerts = usedVerts
        freeColors = usedColors
        usedVerts = spareA
        usedColors = spareB
        head = 0
        usedVertices = 0
        verts = EMPTY_VERTS
        colors = EMPTY_COLORS
    }
}
