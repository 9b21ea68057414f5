package org.melmevik.compose.minecraft.canvas

import net.minecraft.class_332
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.minecraft.platform.HostEvents

/**
 * Inline "just draw this Compose subtree, then keep rendering vanilla" API, usable from
 * within someone else's [class_332].
 *
 * **No-op on null**: if the graphics passed to [draw] is null, [draw] returns false and
 * does nothing.
 *
 * Each call within a frame takes the next [InlineCanvasSurface] from a pool; surfaces that
 * stay unused for [IDLE_FRAMES] frames are evicted.
 */
object InlinePolyCanvas {
	private val surfaces = ArrayList<InlineCanvasSurface>()
	private var used = 0
	private var frame = 0L

	// Frame-end listener, registered on the first draw and released once the pool is empty.
	private var frameHook: AutoCloseable? = null

	// Evict surfaces idle this long (~2s @ 60fps) so the pool shrinks after use.
	private const val IDLE_FRAMES = 120

	@JvmStatic
	fun draw(graphics: class_332?, block: PolyCanvas.() -> Unit): Boolean = next().draw(graphics, block)

	private fun next(): InlineCanvasSurface {
		// Pool slot equals the draw index within the frame. A surface is appended only when this
		// frame makes more draws than the pool holds.
		val s = surfaces.getOrNull(used) ?: InlineCanvasSurface("pool_${surfaces.size}").also { surfaces.add(it) }
		used++
		s.lastUsedFrame = frame
		// Registered lazily. endFrame releases it once the pool empties, and the next draw
		// registers it again.
		if (frameHook == null) frameHook = HostEvents.onFrameEnd { endFrame() }
		return s
	}

	private fun endFrame() {
		// Incremented before the idle check. For example, a surface last used in frame 10 is
		// evicted at the end of frame 130, when frame becomes 131.
		frame++
		used = 0
		// surfaces are handed out from the front, so the least recently used one is the last element.
		while (surfaces.isNotEmpty() && frame - surfaces.last().lastUsedFrame > IDLE_FRAMES) {
			surfaces.removeAt(surfaces.lastIndex).close()
		}
		// Last surface evicted -> no work pending; release the frame hook until the next draw().
		if (surfaces.isEmpty()) {
			frameHook?.close()
			frameHook = null
		}
	}
}
