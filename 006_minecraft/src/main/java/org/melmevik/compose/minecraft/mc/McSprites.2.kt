/*
 * Draws Minecraft sprites in two hosts: a Compose Box through McSprite and McGuiSprite, and a
 * node-tree canvas through NodeMcSprite. Each host builds a remembered draw lambda. That lambda
 * either has McSprites draw a GUI sprite over the whole area, or resolves a bitmap by kind and
 * draws the chosen region. A null lookup draws nothing. Both hosts read McSprites.revision: the
 * Compose path at draw time, the node path during composition.
 */
package org.melmevik.compose.minecraft.mc

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.compose.backend.drawPoly
import org.melmevik.compose.composables.NodeCanvas
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.size
import org.melmevik.compose.render.FilterQuality
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.RenderContext

/**
 * Maps each kind to its McSprites lookup, and the when covers all three kinds; a null result means
 * there is no image for that id.
 */
private fun resolveSprite(kind: McSpriteKind, id: String): PolyBitmap? = when (kind) {
    McSpriteKind.Texture -> McSprites.texture(id)
    McSpriteKind.GuiSprite -> McSprites.guiSprite(id)
    McSpriteKind.AtlasSprite -> McSprites.atlasSprite(id)
}

/**
 * Draws a Minecraft sprite. With the default `Texture` kind [id] is a texture path; for
 * [McSpriteKind.GuiSprite]/[McSpriteKind.AtlasSprite] it is a sprite key. [region] selects
 * which part of the image is drawn.
 */
@Composable
fun McSprite(
    id: String,
    modifier: Modifier = Modifier,
    kind: McSpriteKind = McSpriteKind.Texture,
    region: McSpriteRegion = McSpriteRegion.FULL,
    size: Dp = Dp.Unspecified,
    tint: Int = 0xFFFFFFFF.toInt(),
    filter: FilterQuality = FilterQuality.None,
) {
    // With an unspecified size the caller's modifier decides the bounds; otherwise both width and
    // height are set to the given size.
    val sized = if (size != Dp.Unspecified) modifier.size(size) else modifier
    // The keys cover every captured parameter, so the lambda is rebuilt only when one of them
    // changes; revision is not a key because it is read inside the lambda itself.
    val onDraw: DrawScope.() -> Unit = remember(kind, region, id, tint, filter) {
        {
            // Reads the current sprite revision before drawing.
            McSprites.revision
            val w = this.size.width
            val h = this.size.height
            // Only a GUI sprite drawn in full takes the drawGuiSprite path; a GUI sprite with any
            // other region is drawn as a plain bitmap cut to that region.
            if (kind == McSpriteKind.GuiSprite && region == McSpriteRegion.FULL) {
                // Passes the screen density as the unit, where the node-canvas path passes 1f.
                val unit = density
                drawPoly {
                    McSprites.drawGuiSprite(this, id, 0f, 0f, w, h, unit, tint, filter)
                }
            } else {
                val bitmap = resolveSprite(kind, id)
                if (bitmap != null) {
                    drawPoly {
                        McSprites.draw(
                            this, bitmap, 0f, 0f, w, h, region,
                            tint, filter,
                        )
                    }
                }
            }
        }
    }
    Box(
        modifier = sized.drawBehind(onDraw),
    )
}

/**
 * Draws a vanilla GUI element scaled to [size]. Sugar over [McSprite] with [McSpriteKind.GuiSprite].
 */
@Composable
fun McGuiSprite(
    id: String,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    tint: Int = 0xFFFFFFFF.toInt(),
) {
    // Region stays FULL, so this call always takes the drawGuiSprite path, with no filtering.
    McSprite(id, modifier, kind = McSpriteKind.GuiSprite, size = size, tint = tint)
}

/**
 * Draws a Minecraft sprite inside a node-tree canvas sized [width] x [height].
 * Same source/region semantics as the Compose [McSprite].
 */
@Composable
fun NodeMcSprite(
    id: String,
    width: Float,
    height: Float,
    modifier: PolyModifier = PolyModifier,
    kind: McSpriteKind = McSpriteKind.Texture,
    region: McSpriteRegion = McSpriteRegion.FULL,
    tint: Int = 0xFFFFFFFF.toInt(),
    filter: FilterQuality = FilterQuality.None,
) {
    // Reading revision here and keying remember on it yields a fresh draw lambda whenever the
    // value seen at composition changes.
    val revision = McSprites.revision
    val onDraw: RenderContext.(Float, Float, Float, Float) -> Unit =
        remember(revision, id, kind, region, tint, filter) {
            { x, y, w, h ->
                if (kind == McSpriteKind.GuiSprite && region == McSpriteRegion.FULL) {
                    // Draws at the x,y offset supplied by the canvas rather than at the origin.
                    McSprites.drawGuiSprite(this, id, x, y, w, h, 1f, tint, filter)
                } else {
                    val bitmap = resolveSprite(kind, id)
                    if (bitmap != null) {
                        McSprites.draw(this, bitmap, x, y, w, h, region, tint, filter)
                    }
                }
            }
        }
    NodeCanvas(
        modifier = modifier.size(width, height),
        onDraw = onDraw,
    )
}
