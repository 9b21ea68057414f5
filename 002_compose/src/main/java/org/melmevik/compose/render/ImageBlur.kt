package org.melmevik.compose.render

import org.melmevik.compose.backend.Blurred
import org.melmevik.compose.backend.blurred

/**
 * Plans a blurred draw, or returns null when nothing needs blurring or no blurred bitmap is available.
 *
 * A whole-source draw takes the full padded texture and grows the destination by the padding scaled
 * into destination space. A partial-source draw keeps the requested destination rectangle and
 * samples the crop inside the padded texture. [radius] is given in destination space.
 */
internal fun placeBlur(
    bitmap: PolyBitmap,
    radius: Float,
    srcX: Float, srcY: Float, srcW: Float, srcH: Float,
    x: Float, y: Float, w: Float, h: Float,
): BlurPlacement? {
    if (radius <= 0f || w <= 0f || h <= 0f || srcW <= 0f || srcH <= 0f) return null
    /**
     * Radius is given in destination space, but the blur works in source pixels, so it is scaled
     * by srcW / w. For radius 4, srcW 200 and w 100, the source radius is 8.
     */
    val blur: Blurred = bitmap.blurred(radius * srcW / w, radius * srcH / h) ?: return null
    val kx = blur.scaleX
    val ky = blur.scaleY
    val padX = blur.padX
    val padY = blur.padY

    if (srcX <= 0f && srcY <= 0f && srcW >= bitmap.width && srcH >= bitmap.height) {
        // padX is in blurred-bitmap pixels. kx turns it into source pixels and w / srcW into
        // destination space. For padX 10, kx 2, srcW 200 and w 100, dx is 10.
        val dx = padX * kx * w / srcW
        val dy = padY * ky * h / srcH
        return BlurPlacement(
            blur.bitmap,
            0f, 0f, srcW / kx + 2f * padX, srcH / ky + 2f * padY,
            x - dx, y - dy, w + 2f * dx, h + 2f * dy,
        )
    }

    /**
     * The padded texture starts padX before the source origin, so the crop is scaled down by kx
     * and then shifted by the padding.
     */
    return BlurPlacement(
        blur.bitmap,
        srcX / kx + padX, srcY / ky + padY, srcW / kx, srcH / ky,
        x, y, w, h,
    )
}

/** Draw [bitmap] at DP bounds blurred by [radius]; falls back to a plain draw when no blur applies. */
fun RenderContext.blurredImage(
    bitmap: PolyBitmap,
    x: Float, y: Float, w: Float, h: Float,
    radius: Float,
    u0: Float = 0f, v0: Float = 0f, u1: Float = 1f, v1: Float = 1f,
    tint: PolyColor = PolyColor.WHITE,
    filterQuality: FilterQuality = FilterQuality.Low,
) {
    val bw = bitmap.width
    val bh = bitmap.height
    val placement = placeBlur(
        bitmap, radius,
        u0 * bw, v0 * bh, (u1 - u0) * bw, (v1 - v0) * bh,
        x, y, w, h,
    )
    if (placement == null) {
        image(bitmap, x, y, w, h, u0, v0, u1, v1, tint, filterQuality)
        return
    }

    // image() takes UVs, so the placement is normalized by the blurred bitmap's own size.
    val pw = placement.bitmap.width
    val ph = placement.bitmap.height
    image(
        placement.bitmap,
        placement.x, placement.y, placement.w, placement.h,
        placement.srcX / pw, placement.srcY / ph,
        (placement.srcX + placement.srcW) / pw,
        (placement.srcY + placement.srcH) / ph,
        tint, filterQuality,
    )
}
