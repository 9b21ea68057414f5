package org.melmevik.compose.host

/**
 * A mod's layer for game input events. Each consume method returns true to consume the event.
 */
public interface GameInputLayer {
    /** Layer order; see [BELOW_HUD_LAYERS], [HUD_LAYERS] and [ABOVE_HUD_LAYERS]. */
    public val order: Int

    /**
     * By default a layer consumes nothing, so it only needs to override the events it handles.
     */
    public fun consumeButton(button: Int, pressed: Boolean): Boolean = false
    public fun consumeScroll(x: Double, y: Double): Boolean = false
    public fun consumeKey(key: Int, state: KeyState): Boolean = false

    public companion object {
        /**
         * Ordered -100, 0, 100. The gaps leave room for orders in between.
         */
        public const val HUD_LAYERS: Int = 0
        public const val ABOVE_HUD_LAYERS: Int = 100
        public const val BELOW_HUD_LAYERS: Int = -100
    }
}
