package org.melmevik.compose.composables

import org.melmevik.compose.layout.PolyAlign
import org.melmevik.compose.layout.PolyLayoutStyle
import org.melmevik.compose.layout.PolyPositionMode
import org.melmevik.compose.layout.PolySize
import org.melmevik.compose.render.PolyColor

/**
 * An ordered, chainable set of layout/visual styling applied to a Poly node, the Compose
 * `Modifier` analogue. Modifiers are immutable and composed with [then].
 *
 * A modifier may carry a [key]; modifiers with equal non-null keys are equal, keyless ones
 * are compared by identity. The empty [Companion] modifier is the identity for [then].
 */
open class PolyModifier(
    internal val key: List<Any>?,
    internal val block: PolyLayoutStyle.() -> Unit,
) {
    /** Builds a modifier from an arbitrary [block] with no stable key (compared by identity). */
    internal constructor(block: PolyLayoutStyle.() -> Unit) : this(null, block)

    /** Applies this modifier, then [other] (which runs after, overriding). */
    infix fun then(other: PolyModifier): PolyModifier {
        // The result is keyed only when both sides are keyed, e.g. [a] then [b] gives [a, b]. If
        // either side is keyless, the result is compared by identity.
        val combinedKey = key?.let { a -> other.key?.let { b -> a + b } }
        return PolyModifier(combinedKey) {
            block()
            other.block()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A keyless modifier equals only itself.
        return key != null && other is PolyModifier && key == other.key
    }

    /**
     * Keyless modifiers use the identity hash, matching the identity equality above.
     */
    override fun hashCode(): Int = key?.hashCode() ?: System.identityHashCode(this)

    /** Resets [style] to defaults and applies this modifier's styling. Layout type and gap are preserved. */
    fun applyTo(style: PolyLayoutStyle) {
        val type = style.layoutType
        val gap = style.gap
        style.width = PolySize.Wrap
        style.height = PolySize.Wrap
        style.minWidth = Float.NaN
        style.maxWidth = Float.NaN
        style.minHeight = Float.NaN
        style.maxHeight = Float.NaN
        style.fitContent = false
        style.align = PolyAlign.TopLeft
        style.padding = NO_INSETS
        style.margin = NO_INSETS
        style.positionMode = PolyPositionMode.Relative
        style.x = 0f
        style.y = 0f
        style.background = PolyColor.TRANSPARENT
        style.radius = 0f
        style.borderColor = PolyColor.TRANSPARENT
        style.borderWidth = 0f
        style.clipToBounds = false
        style.alpha = 1f
        style.fade = null
        style.tag = null
        style.layoutType = type
        style.gap = gap
        // The block runs after every reset, so any field it does not set falls back to the
        // defaults rather than keeping an earlier value.
        block.invoke(style)
    }

    /**
     * With an empty key, Companion then m keeps m's key unchanged, so keyed chains stay
     * comparable.
     */
    companion object : PolyModifier(emptyList(), {})
}
