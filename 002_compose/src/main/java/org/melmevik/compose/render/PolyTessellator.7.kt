package org.melmevik.compose.render

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Base renderer that tessellates paths, polylines and fills into textured quads.
 */
abstract class PolyTessellator : PolyRenderer {

    companion object

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)

    private var minX = Float.MAX_VALUE

    /** Whether the current batch is antialiased. */
    private var antiAliased = true

    /** Gradient fill in flight, the atlas glyph it samples (if any), and the transform and box it was set up with. */
    private var shading: PolyGradient? = null
    private var shadeGlyph: PolyGlyphPage.Glyph? = null
    private var shadeSx = 1f
    private var shadeSy = 1f
    private var shadeTx = 0f
    private var shadeTy = 0f
    private var shadeX = 0f
    private var shadeY = 0f
    private var shadeW = 0f
    private var shadeH = 0f

    /** Meshes keyed by content + scale + aa, so a stable path tessellates once per scale, not per frame. */
    private val pathMeshes = object : LinkedHashMap<PathKey, PathMesh>(16, 0.75f, true) {
        // Access-ordered map: once 32 meshes are held, the least recently used one is evicted.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<PathKey, PathMesh>?): Boolean = size > 32
    }
    private val pathProbe = PathKey()
    private var recording = false
    private var recXy = FloatArray(256)
    private var recSolid = BooleanArray(128)
    private var recCount = 0

    /** Returns (and caches) the mesh for [path] at the current scale, tessellated without translation or alpha. */
    private fun pathMesh(path: PolyPath): PathMesh {
        val s = state
        pathProbe.set(path, s.sx, s.sy, antiAliased)
        val cached = pathMeshes[pathProbe]
        // Clears the reused probe so it keeps no reference to the caller's path between calls.
        pathProbe.set(null, 0f, 0f)
        if (cached != null) return cached

        // The mesh is recorded at zero translation and full alpha, so one cached entry serves
        // every position and opacity; only scale and antialiasing are part of the key.
        val tx = s.tx
        val ty = s.ty
        val alpha = s.alpha
        s.tx = 0f
        s.ty = 0f
        s.alpha = 1f
        recording = true
        recCount = 0
        // The finally block puts translation, alpha and the recording flag back even if
        // tessellation throws.
        val convex = try {
            tessellatePath(path)
        } finally {
            recording = false
            s.tx = tx
            s.ty = ty
            s.alpha = alpha
        }
        // Trims the recording buffers to recCount vertices: two floats and one solid flag per
        // vertex.
        val mesh = PathMesh(recXy.copyOf(recCount * 2), recSolid.copyOf(recCount), convex)
        // A fresh key is stored because pathProbe is reused for lookups; meshes over 16384
        // vertices are still returned but never cached.
        if (recCount <= 1024 * 16) pathMeshes[PathKey().also { it.set(path.snapshot(), s.sx, s.sy, antiAliased) }] = mesh
        return mesh
    }

    /**
     * Fills [path]'s flattened loops in device space: each outer loop minus the holes nested in it.
     * Returns whether the path was a single convex loop.
     */
    private fun tessellatePath(path: PolyPath): Boolean {
        // -1 is opaque white; mulAlpha later scales it by state.alpha.
        val color = -1
        val contour = flatten(path)
        for (loop in contour) transformInPlace(loop)
        if (contour.size == 1) {
            fillPolygonPx(contour[0], contour[0].size / 2, color, false)
            return isConvexLoop(contour[0], contour[0].size / 2)
        }

        val n = contour.size
        val area = FloatArray(n) { signedArea(contour[it], contour[it].size / 2) }
        val parent = IntArray(n) { -1 }
        val nest = IntArray(n)
        val even = path.evenOdd
        // Only a loop with strictly larger absolute area can enclose loop i. The test is quadratic
        // in the number of loops.
        for (i in 0 until n) for (j in 0 until n) if (j != i &&
            abs(area[j]) > abs(area[i]) && inLoop(contour[j], contour[i])
        ) {
            // nest sums the winding of every larger loop enclosing loop i
            nest[i] += tessellatePathOwn(even, area, j)
            // Keeps the smallest enclosing loop as the direct parent.
            if (parent[i] < 0 || abs(area[j]) < abs(area[parent[i]])) parent[i] = j
        }
        val isOuter = BooleanArray(n)
        for (i in 0 until n) {
            val outside = nest[i]
            // A loop is outer when the region just outside it is unfilled and the region just
            // inside is filled.
            isOuter[i] = !tessellatePathFilled(even, outside) &&
                tessellatePathFilled(even, outside + tessellatePathOwn(even, area, i))
        }
        val holesOf = arrayOfNulls<ArrayList<Int>>(n)
        for (o in 0 until n) {
            if (isOuter[o]) continue
            // Only loops with filled space outside and empty space inside become holes.
            if (!tessellatePathFilled(even, nest[o]) ||
                tessellatePathFilled(even, nest[o] + tessellatePathOwn(even, area, o))
            ) continue
            var p = parent[o]
            // Walks up to the nearest outer ancestor; a hole with no outer ancestor is dropped.
            while (p >= 0 && !isOuter[p]) p = parent[p]
            if (p >= 0) (holesOf[p] ?: ArrayList<Int>().also { holesOf[p] = it }).add(o)
        }
        for (o in 0 until n) {
            if (!isOuter[o]) continue
            val holes = holesOf[o]
            when {
                holes == null -> fillPolygonPx(contour[o], contour[o].size / 2, color, false)
                else -> fillWithHoles(contour, area, o, holes, color)
            }
        }
        // Paths with several loops are always reported as not convex.
        return false
    }

    /**
     * Fills outer loop [o] minus its [holes] (contour indices) by bridging the holes into one polygon and
     * ear-clipping it, then fades the ring edges when antialiased.
     */
    private fun fillWithHoles(contours: List<FloatArray>, area: FloatArray, o: Int, holes: List<Int>, color: Int) {
        val c = mulAlpha(color, state.alpha)
        if (invisible(c)) return
        val rings = ArrayList<FloatArray>(2 * holes.size + 2)
        var poly = fillWithHolesRing(rings, contours[o], if (area[o] > 0) 1f else -1f)
        // Bridging and ear clipping expect the outer loop with positive area and each hole wound
        // the opposite way.
        poly = if (area[o] > 0) poly else reversed(poly)
        // Sorting by minimum x keeps the bridging order the same from run to run.
        for (h in holes.sortedBy { minX(contours[it]) }) {
            val hr = fillWithHolesRing(rings, contours[h], if (area[h] > 0) -1f else 1f)
            poly = bridge(poly, if (area[h] > 0) reversed(hr) else hr)
        }
        if (!recording) beginWhite() // the triangles sample the atlas's white texel
        val uvx = 1f / 512f
        val uvy = 1f / 512f
        val tri = earClip(poly, poly.size / 2)
        var i = 0
        while (i < tri.size) {
            val a = tri[i] * 2
            // Each triangle is emitted as a quad whose last vertex repeats the third.
            val b = tri[i + 1] * 2
            val d = tri[i + 2] * 2
            quadVerts(
                poly[a], poly[a + 1], uvx, uvy, c,
                poly[b], poly[b + 1], uvx, uvy, c,
                poly[d], poly[d + 1], uvx, uvy, c,
                poly[d], poly[d + 1], uvx, uvy, c
            )
            i += 3
        }
        if (!antiAliased) return
        // Same RGB with zero alpha, so the fade ends fully transparent.
        val clearC = c and 0x00FFFFFF
        // rings holds inner/outer pairs, one pair per loop.
        for (r in rings.indices step 2) { // fade each ring edge outward
            val inner = rings[r]
            val outer = rings[r + 1]
            val m = inner.size / 2
            for (e in 0 until m) {
                val a = e * 2
                val b = ((e + 1) % m) * 2
                quadVerts(
                    inner[a], inner[a + 1], uvx, uvy, c,
                    outer[a], outer[a + 1], uvx, uvy, clearC,
                    outer[b], outer[b + 1], uvx, uvy, clearC,
                    inner[b], inner[b + 1], uvx, uvy, c
                )
            }
        }
    }

    /** Min x — the deterministic pre-bridge hole sort key. */
    private fun minX(p: FloatArray): Float {
        // An empty loop yields Float.MAX_VALUE.
        var m = Float.MAX_VALUE
        var i = 0
        while (i < p.size) { m = minOf(m, p[i]); i += 2 }
        return m
    }

    /** [p] flipped direction (x,y interleaved). */
    private fun reversed(p: FloatArray): FloatArray {
        val n = p.size / 2
        return FloatArray(p.size) { i ->
            if (i % 2 == 0) p[(n - 1 - i / 2) * 2] else p[(n - 1 - i / 2) * 2 + 1]
        }
    }

    /** Whether every vertex of [p] lies inside [outer]. */
    private fun inLoop(outer: FloatArray, p: FloatArray): Boolean {
        var i = 0
        while (i < p.size) {
            if (!pointInLoop(outer, p[i], p[i + 1])) return false
            i += 2
        }
        return true
    }

    /** Even-odd point-in-polygon over an interleaved x,y loop. */
    private fun pointInLoop(p: FloatArray, x: Float, y: Float): Boolean {
        var inside = false
        val n = p.size / 2
        var j = n - 1
        for (i in 0 until n) {
            val yi = p[i * 2 + 1]
            val yj = p[j * 2 + 1]
            // The half-open comparison counts a vertex that sits exactly at y only once. When it
            // holds, yj differs from yi, so the division is never by zero.
            if (yi > y != yj > y && x < (p[j * 2] - p[i * 2]) * (y - yi) / (yj - yi) + p[i * 2]) inside = !inside
            j = i
        }
        return inside
    }

    /** Joins [hole] into [outer] through a bridge from the hole's leftmost vertex to a visible outer vertex. */
    private fun bridge(outer: FloatArray, hole: FloatArray): FloatArray {
        val no = outer.size / 2
        val nh = hole.size / 2
        var hi = 0
        // Leftmost hole vertex; ties go to the smaller y.
        for (i in 1 until nh) if (hole[i * 2] < hole[hi * 2] ||
            (hole[i * 2] == hole[hi * 2] && hole[i * 2 + 1] < hole[hi * 2 + 1])) hi = i
        val hx = hole[hi * 2]
        val hy = hole[hi * 2 + 1]
        var m = -1
        var qx = -3.4e38f
        var touched = false
        for (i in 0 until no) { // cast left, take the nearest crossing's rightward endpoint
            val i2 = bridgeNext(no, i)
            // Only edges whose y falls from i to i2 and spans hy are counted. Horizontal edges are
            // skipped, which also keeps the division nonzero.
            if (hy <= bridgeY(outer, i) && hy >= bridgeY(outer, i2) && bridgeY(outer, i2) != bridgeY(outer, i)) {
                val ix = bridgeX(outer, i) + (hy - bridgeY(outer, i)) *
                    (bridgeX(outer, i2) - bridgeX(outer, i)) / (bridgeY(outer, i2) - bridgeY(outer, i))
                if (ix <= hx && ix > qx) {
                    qx = ix
                    m = if (bridgeX(outer, i) < bridgeX(outer, i2)) i else i2
                    // An exact hit means the hole point lies on the edge, so the visibility search
                    // below is skipped.
                    if (ix == hx) { touched = true; break }
                }
            }
        }
        // The fallback is the outer vertex nearest the hole point.
        if (m < 0) { // no crossing (degenerate): simply the nearest outer vertex
            var best = Float.MAX_VALUE
            for (i in 0 until no) {
                val d = hypot(bridgeX(outer, i) - hx, bridgeY(outer, i) - hy)
                if (d < best) { best = d; m = i }
            }
        } else if (!touched) {
            // among outer vertices inside the triangle of hole point, hit and m, pick the smallest slope |dy|/dx
            val stop = m
            val mx = bridgeX(outer, m)
            val my = bridgeY(outer, m)
            var bestTan = Float.MAX_VALUE
            var p = m
            do {
                val px = bridgeX(outer, p)
                val py = bridgeY(outer, p)
                val ax = if (hy < my) hx else qx
                val cx = if (hy < my) qx else hx
                val inTri = (cx - px) * (hy - py) >= (ax - px) * (hy - py) &&
                    (ax - px) * (my - py) >= (mx - px) * (hy - py) &&
                    (mx - px) * (hy - py) >= (cx - px) * (my - py)
                // hx != px keeps the slope division finite.
                if (hx >= px && px >= mx && hx != px && inTri) {
                    val tan = abs(hy - py) / (hx - px)
                    // Whether the bridge from p towards the hole point runs inside the polygon at p.
                    val pp = bridgePrev(no, p)
                    val np = bridgeNext(no, p)
                    val inC = if (bridgeArAt(outer, pp, p, np) < 0) {
                        bridgeAr(px, py, hx, hy, bridgeX(outer, np), bridgeY(outer, np)) >= 0 &&
                            bridgeAr(px, py, bridgeX(outer, pp), bridgeY(outer, pp), hx, hy) >= 0
                    } else {
                        bridgeAr(px, py, hx, hy, bridgeX(outer, pp), bridgeY(outer, pp)) < 0 ||
                            bridgeAr(px, py, bridgeX(outer, np), bridgeY(outer, np), hx, hy) < 0
                    }
                    val mSeg = bridgeArAt(outer, bridgePrev(no, m), m, bridgePrev(no, p)) < 0 &&
                        bridgeArAt(outer, bridgeNext(no, p), m, bridgeNext(no, m)) < 0
                    if (inC && (tan < bestTan || (tan == bestTan && (px > bridgeX(outer, m) ||
                            (px == bridgeX(outer, m) && mSeg))))) {
                        m = p
                        bestTan = tan
                    }
                }
                p = bridgeNext(no, p)
            } while (p != stop)
        }
        // no + nh + 2 vertices, because outer vertex m and hole vertex hi each appear twice to
        // form the two sides of the bridge.
        val poly = FloatArray((no + nh + 2) * 2)
        var k = 0
        for (i in 0..m) { poly[k++] = outer[i * 2]; poly[k++] = outer[i * 2 + 1] }
        for (step in 0..nh) { // hole, starting at hi, back to hi
            val i = (hi + step) % nh
            poly[k++] = hole[i * 2]
            poly[k++] = hole[i * 2 + 1]
        }
        for (i in m until no) { poly[k++] = outer[i * 2]; poly[k++] = outer[i * 2 + 1] }
        return poly
    }

    override fun strokePolylineGradient(
        points: FloatArray,
        closed: Boolean,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        gradient: PolyGradient,
        strokeWidth: Float,
        cap: Int,
        join: Int
    ) = strokePolylineGradient(points, closed, x, y, w, h, gradient, strokeWidth, cap, join, 4f)

    override fun strokePolylineGradient(
        points: FloatArray,
        closed: Boolean,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        gradient: PolyGradient,
        strokeWidth: Float,
        cap: Int,
        join: Int,
        miterLimit: Float
    ) {
        // A zero or negative gradient box draws nothing.
        if (w <= 0f || h <= 0f) return
        val img = gradient as? PolyImageFill
        val ppp = deviceScale()
        val tex = img?.bitmap ?: if (gradient.linear) {
            ramp(gradient)
        } else {
            boxRaster(gradient, w / h, w * ppp, h * ppp)
        }
        // The texture is still built before this return; only drawing is skipped.
        if (cpuOnly) return
        val glyph = if (img == null && (!gradient.linear || inRamp(gradient, x, y, w, h))) atlasBitmap(tex) else null
        begin(glyph?.page ?: bitmapTexture(tex), false)
        val s = state
        // Captures the transform and box at call time, so the gradient maps to where the stroke
        // was issued.
        shadeSx = s.sx
        shadeSy = s.sy
        shadeTx = s.tx
        shadeTy = s.ty
        shadeX = x
        shadeY = y
        shadeW = w
        shadeH = h
        shadeGlyph = glyph
        shading = gradient
        try {
            // Opaque white base colour, so the shading alone supplies the colour.
            strokePolyline(points, closed, -1, strokeWidth, cap, join, miterLimit)
        } finally {
            // Cleared in finally so later strokes are never gradient-filled after an exception.
            shading = null
            shadeGlyph = null
        }
    }

    override fun strokePolyline(points: FloatArray, closed: Boolean, color: Int, strokeWidth: Float, cap: Int, join: Int) =
        strokePolyline(points, closed, color, strokeWidth, cap, join, 4f)
}
