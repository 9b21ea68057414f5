package org.melmevik.compose.render

/**
 * The drawing scope a node tree, a node canvas or a host draws into: a [PolyRenderer] plus the
 * [PolyColor]-taking drawing calls. Chroma colours are drawn as live content, so they keep
 * cycling when the renderer replays what it recorded.
 */
class RenderContext(val renderer: PolyRenderer) {
    /** Whether nodes may capture their decorations on a [CapturingRenderer] and replay them. */
    var cacheNodes: Boolean = true

    fun save() = renderer.save()
    fun restore() = renderer.restore()
    fun saveLayerAlpha(alpha: Float) = renderer.saveLayerAlpha(alpha)
    fun translate(dx: Float, dy: Float) = renderer.translate(dx, dy)
    fun scale(sx: Float, sy: Float) = renderer.scale(sx, sy)
    fun clipRect(x: Float, y: Float, w: Float, h: Float) = renderer.clipRect(x, y, w, h)
    fun clipRRect(x: Float, y: Float, w: Float, h: Float, radius: Float) = renderer.clipRRect(x, y, w, h, radius)

    /** The renderer's device transform (x scale, y scale, x translation, y translation), or null. */
    fun deviceTransform(): FloatArray? = renderer.deviceTransform()

    /** Device pixels per logical pixel. */
    fun deviceScale(): Float = renderer.deviceScale()

    fun rect(x: Float, y: Float, w: Float, h: Float, color: PolyColor, radius: Float = 0f) =
        withColor(color) { r, argb -> r.rect(x, y, w, h, argb, radius) }

    fun fillPath(path: PolyPath, color: PolyColor) =
        withColor(color) { r, argb -> r.fillPath(path, argb) }

    fun text(text: String, x: Float, y: Float, color: PolyColor, font: PolyFont) =
        withColor(color) { r, argb -> r.text(text, x, y, argb, font) }

    fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float) =
        renderer.mcText(text, x, y, color, shadow, scale)

    fun mcTextLive(text: String, x: Float, y: Float, color: () -> Int, shadow: Boolean, scale: Float, literal: Boolean) =
        renderer.mcTextLive(text, x, y, color, shadow, scale, literal)

    fun image(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, filterQuality: FilterQuality = FilterQuality.Low) =
        renderer.image(bitmap, x, y, w, h, filterQuality)

    /** Draws the UV rect (u0, v0, u1, v1) of [bitmap] into (x, y, w, h), multiplied by [tint]. */
    fun image(
        bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float,
        u0: Float, v0: Float, u1: Float, v1: Float, tint: PolyColor,
        filterQuality: FilterQuality = FilterQuality.Low,
    ) = withColor(tint) { r, argb -> r.image(bitmap, x, y, w, h, u0, v0, u1, v1, argb, filterQuality) }

    /** Draws [draw] as live content, run again with a context over the renderer that replays it. */
    fun live(draw: RenderContext.() -> Unit) = renderer.live { r -> RenderContext(r).draw() }

    // A fully transparent colour draws nothing; a chroma colour is read again on every live draw.
    private inline fun withColor(color: PolyColor, crossinline draw: (PolyRenderer, Int) -> Unit) {
        if (color.alpha == 0) return
        if (!color.chroma) {
            draw(renderer, color.rawArgb)
            return
        }
        renderer.live { r -> draw(r, color.argb) }
    }
}
