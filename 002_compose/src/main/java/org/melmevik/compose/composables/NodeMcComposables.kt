/*
 * Offers composable functions that emit a McTextNode into a tree built by PolyApplier. The String
 * overloads give the node a fixed text. The provider overload also stores the lambda and fills
 * text from one call to it. Each emitting call creates the node once, and on later recompositions
 * it pushes only the arguments that changed. Overloads without outlineColor pass null, and the
 * deprecated ones forward with literal set to false.
 */
package org.melmevik.compose.composables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import org.melmevik.compose.node.McTextNode
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.runtime.PolyApplier

/**
 * Delegates with outlineColor set to null, so the call resolves to the String overload below that
 * emits the node.
 */
@Composable
fun NodeMcText(
    text: String,
    color: PolyColor = PolyColor.WHITE,
    shadow: Boolean = true,
    scale: Float = 1f,
    modifier: PolyModifier = PolyModifier,
    literal: Boolean = false,
) = NodeMcText(
    text = text,
    outlineColor = null,
    color = color,
    shadow = shadow,
    scale = scale,
    modifier = modifier,
    literal = literal,
)


/**
 * Each set block runs on the first composition and afterwards only when its argument no longer
 * equals the previous one, so an unchanged scale, for example, is not reassigned.
 */
@Composable
fun NodeMcText(
    text: String,
    outlineColor: PolyColor?,
    color: PolyColor = PolyColor.WHITE,
    shadow: Boolean = true,
    scale: Float = 1f,
    modifier: PolyModifier = PolyModifier,
    literal: Boolean = false,
) = ComposeNode<McTextNode, PolyApplier>(
    {
        // This factory runs only when the node is first inserted; later recompositions reuse that
        // instance and change it only through update.
        McTextNode()
    },
    update = {
        set(literal) { this.literal = it }
        set(text) { this.text = it }
        set(scale) { this.scale = it }
        set(color) { this.color = it }
        set(shadow) { this.shadow = it }
        set(outlineColor) { this.outlineColor = it }
        set(modifier) {
            // Runs again only when a modifier unequal to the previous one arrives, applying it to
            // the node's style.
            modifier.applyTo(style)
        }
    }
)

/**
 * The lambda itself is the compared value, so passing a new lambda instance reruns the text block
 * even if it returns the same string.
 */
@Composable
fun NodeMcText(
    text: () -> String?,
    outlineColor: PolyColor?,
    color: PolyColor = PolyColor.WHITE,
    shadow: Boolean = true,
    scale: Float = 1f,
    modifier: PolyModifier = PolyModifier,
    literal: Boolean = false,
) = ComposeNode<McTextNode, PolyApplier>(
    {
        McTextNode()
    },
    update = {
        set(literal) { this.literal = it }
        set(text) {
            // The node gets the provider and, right after, its current result; the lambda returns
            // String?, and a null result shows as empty text.
            this.textProvider = { it() ?: "" }
            this.text = it() ?: ""
        }
        set(scale) { this.scale = it }
        set(color) { this.color = it }
        set(shadow) { this.shadow = it }
        set(outlineColor) { this.outlineColor = it }
        set(modifier) {
            modifier.applyTo(style)
        }
    }

)

/**
 * The ERROR level keeps this compiled signature for existing binaries while source code can no
 * longer call it.
 */
@Deprecated(
    "This method is kept for binary compatibility purposes, please use the main overload. This overload corresponds to the initial version.",
    level = DeprecationLevel.ERROR,
)
@Composable
fun NodeMcText(
    text: String,
    color: PolyColor = PolyColor.WHITE,
    shadow: Boolean = true,
    scale: Float = 1f,
    modifier: PolyModifier = PolyModifier,
) = NodeMcText(
    text = text,
    color = color,
    shadow = shadow,
    scale = scale,
    modifier = modifier,
    literal = false,
)

/**
 * Forwards to the outlineColor String overload with literal fixed to false.
 */
@Deprecated(
    "This method is kept for binary compatibility purposes, please use the main overload. This overload corresponds to the initial version.",
    level = DeprecationLevel.ERROR,
)
@Composable
fun NodeMcText(
    text: String,
    outlineColor: PolyColor?,
    color: PolyColor = PolyColor.WHITE,
    shadow: Boolean = true,
    scale: Float = 1f,
    modifier: PolyModifier = PolyModifier,
) = NodeMcText(
    text = text,
    outlineColor = outlineColor,
    color = color,
    shadow = shadow,
    scale = scale,
    modifier = modifier,
    literal = false,
)

/**
 * Forwards to the provider overload with literal fixed to false.
 */
@Deprecated(
    "This method is kept for binary compatibility purposes, please use the main overload. This overload corresponds to the initial version.",
    level = DeprecationLevel.ERROR,
)
@Composable
fun NodeMcText(
    text: () -> String?,
    outlineColor: PolyColor?,
    color: PolyColor = PolyColor.WHITE,
    shadow: Boolean = true,
    scale: Float = 1f,
    modifier: PolyModifier = PolyModifier,
) = NodeMcText(
    text = text,
    outlineColor = outlineColor,
    color = color,
    shadow = shadow,
    scale = scale,
    modifier = modifier,
    literal = false,
)
