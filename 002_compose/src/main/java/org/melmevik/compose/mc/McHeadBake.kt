package org.melmevik.compose.mc

import androidx.compose.runtime.internal.StabilityInferred
import org.jetbrains.annotations.ApiStatus
import org.melmevik.compose.render.PolyBitmap

/**
 * Pixel math for a skin's head: the hat composited over the face, either flat or as a larger layer around it.
 * Compositing is integer straight-alpha SRC-OVER.
 */
@ApiStatus.Internal
@StabilityInferred(parameters = 1)
object McHeadBake {
    /** [hat] flattened over [face]: the hat where it is opaque, the face beneath where it is transparent. Same square size as both inputs. */
    fun flat(
        face: PolyBitmap,
        hat: PolyBitmap,
    ): PolyBitmap {
        requireSquare(face, hat)
        val out = ByteArray(face.pixels.size)
        var o = 0
        while (o < out.size) {
            over(hat.pixels, o, face.pixels, o, out, o)
            o += 4
        }
        return PolyBitmap(face.width, face.height, out)
    }

    /**
     * Face with the hat overlaid as a slightly larger concentric layer, output at 9x the input size: the hat is scaled
     * 9x to fill it and the face is scaled 8x and centred. Each output pixel samples its hat cell and, inside the face
     * region, its face cell.
     */
    fun layered(
        face: PolyBitmap,
        hat: PolyBitmap,
    ): PolyBitmap {
        requireSquare(face, hat)
        val n = face.width
        val side = 9 * n
        val faceSide = 8 * n
        // For n = 8, side is 72 and faceSide is 64, so the face spans 4..67 with a 4-pixel hat
        // border on each side. An odd n leaves the border one pixel narrower on the top and left.
        val inset = n / 2
        val f = face.pixels
        val h = hat.pixels
        val out = ByteArray(side * side * 4)
        for (y in 0 until side) {
            val hatRow = (y / 9) * n
            val fy = y - inset
            // -1 marks rows outside the face, where over copies the hat pixel unchanged.
            val faceRow = if (fy in 0 until faceSide) (fy / 8) * n else -1
            for (x in 0 until side) {
                val hatAt = (hatRow + x / 9) * 4
                val fx = x - inset
                val faceAt = if (faceRow >= 0 && fx in 0 until faceSide) (faceRow + fx / 8) * 4 else -1
                over(h, hatAt, f, faceAt, out, (y * side + x) * 4)
            }
        }
        return PolyBitmap(side, side, out)
    }

    private fun requireSquare(
        face: PolyBitmap,
        hat: PolyBitmap,
    ) {
        val src = face.width
        // Throws IllegalArgumentException unless both inputs are the same non-empty square.
        require(src > 0 && face.height == src && hat.width == src && hat.height == src) { "face and hat must be the same square size" }
    }

    // Straight-alpha SRC-OVER of the top pixel at t onto the bottom pixel at b, written to out at o.
    // A negative b means there is no bottom pixel, so the top pixel is copied as is.
    private fun over(
        top: ByteArray,
        t: Int,
        bottom: ByteArray,
        b: Int,
        out: ByteArray,
        o: Int,
    ) {
        val ta = top[t + 3].toInt() and 0xFF
        // A hat pixel outside the face region is copied as is, even when fully transparent.
        if (ta == 0xFF || b < 0) {
            top.copyInto(out, o, t, t + 4)
            return
        }
        if (ta == 0) {
            bottom.copyInto(out, o, b, b + 4)
            return
        }
        // Bottom alpha is weighted by the hat's remaining coverage, so a is the output alpha times
        // 255. For ta = 128 over an opaque face, a = 32640 + 32385 = 65025, giving alpha 255.
        val ba = (bottom[b + 3].toInt() and 0xFF) * (255 - ta)
        val a = ta * 255 + ba
        var c = 0
        while (c < 3) {
            val tc = (top[t + c].toInt() and 0xFF)
            val bc = (bottom[b + c].toInt() and 0xFF)
            // Adding a / 2 rounds to nearest instead of truncating.
            out[o + c] = ((tc * ta * 255 + bc * ba + a / 2) / a).toByte()
            c++
        }
        out[o + 3] = ((a + 127) / 255).toByte()
    }
}
