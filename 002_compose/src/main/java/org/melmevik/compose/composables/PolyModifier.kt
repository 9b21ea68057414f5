package org.melmevik.compose.composables

import org.melmevik.compose.layout.PolyAlign
import org.melmevik.compose.layout.PolyLayoutStyle
import org.melmevik.compose.layout.PolyPositionMode
import org.melmevik.compose.layout.PolySize
import org.melmevik.compose.render.PolyColor

/**
 * A chain of style tweaks applied to a component. Modifiers are plain functions over Poly's own
 * [PolyLayoutStyle] (not chained nodes). Order matters and
 * later modifiers override earlier ones.
 */
public open class PolyModifier(internal val key: List<Any>?, internal val block: (PolyLayoutStyle) -> Unit) {
    public constructor(block: (PolyLayoutStyle) -> Unit) : this(null, block)

    /**
     * Chains [other] to run after this modifier. Two modifiers compare equal when both have a [key]
     * and the keys are equal; the chained modifier has a key only when both parts have one.
     */
    public infix fun then(other: PolyModifier): PolyModifier {
        val a = key
        val b = other.key
        // Keys concatenate, so [a] then [b] gives [a, b]. If either side is unkeyed, the result is
        // unkeyed and equals only itself.
        return PolyModifier(if (a != null && b != null) a + b else null) { style ->
            block(style)
            other.block(style)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An unkeyed modifier is equal only to itself.
        val k = key ?: return false
        return other is PolyModifier && k == other.key
    }

    /**
     * Unkeyed modifiers hash by identity, which keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int = key?.hashCode() ?: System.identityHashCode(this)

    public fun applyTo(style: PolyLayoutStyle) {
        with(style) {
            // Start from a clean slate, preserving the layout type and gap already set on the style.
            val oldLayoutType = layoutType
            val oldGap = gap
            width = PolySize.Wrap
            height = PolySize.Wrap
            align = PolyAlign.TopLeft
            padding = NO_INSETS
            margin = NO_INSETS
            positionMode = PolyPositionMode.Relative
            x = 0f
            y = 0f
            background = PolyColor.TRANSPARENT
            radius = 0f
            borderColor = PolyColor.TRANSPARENT
            borderWidth = 0f
            clipToBounds = false
            alpha = 1f
            fade = null
            tag = null
            this.layoutType = oldLayoutType
            this.gap = oldGap
            // This runs after the reset, so of the earlier style only layoutType and gap carry
            // over.
            block(style)
        }
    }

    /**
     * It has an empty key and a no-op block, so PolyModifier then m keeps m's key unchanged.
     */
    public companion object : PolyModifier(emptyList(), {})
}
