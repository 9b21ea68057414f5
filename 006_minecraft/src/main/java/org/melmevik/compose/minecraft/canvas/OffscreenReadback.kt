package org.melmevik.compose.minecraft.canvas

import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.class_276
import org.melmevik.compose.minecraft.platform.RenderThread
import org.melmevik.compose.minecraft.render.blaze.topDownTargets
import org.melmevik.compose.render.PolyBitmap
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

/**
 * Reads the colour texture of an MC render target back to the CPU as a straight-alpha
 * [PolyBitmap].
 *
 * The GPU copy is started on the render thread; the returned future completes from the
 * copy's completion callback.
 */
object OffscreenReadback {

	/**
	 * Why readback cannot run here, or `null` when it is supported.
	 */
	val unsupportedReason: String? by lazy { null }

	fun isSupported(): Boolean = unsupportedReason == null

	/**
	 * Copies the colour texture of [target] into a CPU buffer and completes the returned future
	 * with its pixels, or exceptionally if readback is unsupported or fails.
	 */
	@JvmStatic
	fun read(target: class_276): CompletableFuture<PolyBitmap> {
		val future = CompletableFuture<PolyBitmap>()
		unsupportedReason?.let {
			// Fails immediately and schedules no render-thread work.
			future.completeExceptionally(UnsupportedOperationException(it))
			return future
		}
		val start = Runnable {
			try {
				begin(target, future)
			} catch (t: Exception) {
				// Failures in begin, including the format check, complete the future instead of
				// propagating to the caller or the render thread.
				future.completeExceptionally(t)
			}
		}
		// On the render thread the copy starts synchronously. Otherwise it is queued.
		if (RenderThread.isCurrent()) start.run() else RenderThread.execute(start)
		return future
	}

	private fun begin(target: class_276, future: CompletableFuture<PolyBitmap>) {
		val colour = target.method_30277() ?: error("Offscreen target has no colour texture")
		val w = colour.getWidth(0)
		val h = colour.getHeight(0)

		val format = colour.format
		// flipped walks the data in BYTES_PER_PIXEL (4) steps, so any other pixel size would
		// misread the buffer.
		check(format.pixelSize() == 4) { "Readback only supports 8-bit RGBA targets" }

		val device = RenderSystem.getDevice()
		val buffer = device.createBuffer(
			{ "polycompose offscreen readback" },
			9, // copy destination, mappable for reading
			w * h * format.pixelSize(),
		)
		val encoder = device.createCommandEncoder()

		// Resolved now, while still on the render thread.
		val topDown = topDownTargets
		try {
			encoder.copyTextureToBuffer(
				colour, buffer, 0L,
				Runnable {
					try {
						val view = RenderSystem.getDevice().createCommandEncoder()
							.mapBuffer(buffer, true, false)
						try {
							// flipped copies into a new array, so the bitmap never refers to the
							// mapped memory closed below.
							future.complete(flipped(view.data(), w, h, topDown))
						} finally {
							view.close()
						}
					} catch (t: Exception) {
						future.completeExceptionally(t)
					} finally {
						buffer.close()
					}
				},
				0,
			)
		} catch (t: Exception) {
			buffer.close() // else a failed copy strands GPU memory behind an uncompleted future
			throw t
		}
	}

	private const val BYTES_PER_PIXEL = 4

	/**
	 * Copies [src] into a new bitmap, flipping rows unless [topDown], and converts premultiplied
	 * alpha to straight alpha.
	 */
	private fun flipped(src: ByteBuffer, width: Int, height: Int, topDown: Boolean = false): PolyBitmap {
		val row = width * BYTES_PER_PIXEL
		val bytes = ByteArray(row * height)
		// duplicate() gives an independent position, so moving through rows leaves src's position
		// unchanged.
		val view = src.duplicate()
		for (y in 0 until height) {
			view.position(y * row)
			// For bottom-up data the destination row is height - 1 - y. With height 4, source row
			// 0 lands in row 3.
			view.get(bytes, (if (topDown) y else height - height + -1 + (height - y)) * row, row)
		}
		// Un-premultiply the colour channels; fully transparent and fully opaque pixels stay as they are.
		for (i in bytes.indices step BYTES_PER_PIXEL) {
			val a = bytes[i + 3].toInt() and 0xff
			if (a == 0 || a == 255) continue
			for (c in 0 until 3) {
				val v = bytes[i + c].toInt() and 0xff
				// Rounds to nearest. For example, v=64, a=128 gives (16320 + 64) / 128 = 128. The
				// cap covers colour values above alpha.
				bytes[i + c] = (((v * 255 + a / 2) / a).coerceAtMost(255)).toByte()
			}
		}
		return PolyBitmap(width, height, bytes)
	}
}
