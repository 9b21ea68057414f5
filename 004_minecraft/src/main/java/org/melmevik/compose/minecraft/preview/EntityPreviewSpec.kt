/*
 * Keeps the mutable render settings for one entity preview, replaced together by update, and
 * derives the model size from them. A time-based smoother eases the anchor height between frames,
 * and resetAnchor makes the next call snap.
 */
package org.melmevik.compose.minecraft.preview

import kotlin.math.exp
import net.minecraft.class_1309

/** Holds the live render parameters for one entity preview. */
internal class EntityPreviewSpec {
    var resolve: () -> class_1309? = { null }
    var yaw = 0f
    var pitch = 0f
    var scale = 1f
    var showNameTag = false
    var headYaw: Float? = 0f
    var headPitch: Float? = 0f
    var followBodyYaw = false
    var verticalAnchor = 0.5f

    /**
     * Any value at or below zero means no anchor yet, so the next smoothAnchorHeight snaps.
     */
    private var anchorHeight = -1f
    private var lastAnchorNanos = 0L

    fun update(
        yaw: Float,
        pitch: Float,
        scale: Float,
        showNameTag: Boolean,
        headYaw: Float?,
        headPitch: Float?,
        followBodyYaw: Boolean,
        verticalAnchor: Float,
    ) {
        this.yaw = yaw
        this.pitch = pitch
        this.scale = scale
        this.showNameTag = showNameTag
        this.headYaw = headYaw
        this.headPitch = headPitch
        this.followBodyYaw = followBodyYaw
        this.verticalAnchor = verticalAnchor
    }

    fun resetAnchor() {
        anchorHeight = -1f
        lastAnchorNanos = 0L
    }

    fun smoothAnchorHeight(target: Float): Float {
        val now = System.nanoTime()
        val prev = anchorHeight
        // A zero dt on the first call forces a snap.
        val dt = if (lastAnchorNanos == 0L) 0.0 else (now - lastAnchorNanos) / 1e9
        lastAnchorNanos = now
        // Snap on first use or after a long gap; otherwise ease exponentially toward the target.
        if (prev <= 0f || dt <= 0.0 || dt > 0.5) {
            anchorHeight = target
            return target
        }

        // At 60 fps dt is about 0.0167, so alpha is about 0.18, closing 18% of the gap per frame.
        val alpha = (1.0 - exp(-12f * dt)).toFloat()
        anchorHeight = prev + (target - prev) * alpha
        return anchorHeight
    }

    val nameTagHeight: Float
        get() = if (showNameTag) 0.6f else 0f

    /**
     * With scale 1 and no name tag, 220x210 gives min(100, 200) = 100.
     */
    fun modelSize(width: Int, height: Int) =
        scale * minOf(height / (2.1f + nameTagHeight), width / 1.1f)
}
