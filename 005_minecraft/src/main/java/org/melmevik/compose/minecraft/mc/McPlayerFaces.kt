/*
 * Draws a player's skin face or styled head, either behind a Compose Box or inside a poly
 * NodeCanvas. Every variant first starts KeepFaceFresh for the id, then remembers a draw callback
 * that fetches McPlayerFaces.layers at draw time and draws nothing while it returns null. Box
 * variants read McPlayerFaces.revision inside the draw lambda itself. Node variants read it during
 * composition and key the remembered callback on it, so a new value yields a new callback.
 * GameProfile overloads only forward profile.id.
 */
package org.melmevik.compose.minecraft.mc

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.mojang.authlib.GameProfile

import java.util.UUID

import kotlinx.coroutines.delay

import org.melmevik.compose.backend.drawPoly
import org.melmevik.compose.composables.NodeCanvas
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.size
import org.melmevik.compose.render.RenderContext

private const val FACE_REFRESH_MS = 1_000L

/**
 * While composed, looks up [McPlayerFaces.layers] for [id] once every
 * [FACE_REFRESH_MS] so the cached face for that player keeps being requested.
 */
@Composable
private fun KeepFaceFresh(id: UUID?) {
    // Keyed on id, so a new id cancels this loop and starts one for the new id, and leaving
    // composition cancels it. The delay comes first, so the first lookup happens one second after
    // start; its result is discarded.
    LaunchedEffect(id) {
        while (true) {
            delay(FACE_REFRESH_MS)
            McPlayerFaces.layers(id)
        }
    }
}

/**
 * Renders a player's face (skin head, optionally with the hat overlay) for
 * [id], filling [size]. Draws nothing until the skin layers are available.
 *
 * @param id whose face to draw.
 * @param hat draw the hat overlay over the face.
 */
@Composable
fun McPlayerFace(
    id: UUID?,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    hat: Boolean = true,
) {
    KeepFaceFresh(id)
    // Keyed on id and hat only, so the same lambda instance is reused across recompositions until
    // one of them changes.
    val paint = remember(id, hat) {
        { scope: DrawScope ->
            McPlayerFaces.revision // read so the draw tracks revision changes
            val layers = McPlayerFaces.layers(id)
            if (layers != null) {
                // The scope size is the Box's drawn size in pixels, so the face fills the whole
                // Box, even when it is not square.
                val w = scope.size.width
                val h = scope.size.height
                scope.drawPoly {
                    McPlayerFaces.draw(it, layers, 0f, 0f, w, h, hat)
                }
            }
        }
    }
    Box(modifier.size(size).drawBehind(paint))
}

/**
 * Profile overload; draws the face for [profile]'s id.
 */
@Composable
fun McPlayerFace(
    profile: GameProfile,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    hat: Boolean = true,
) = McPlayerFace(id = profile.id, modifier = modifier, size = size, hat = hat)

/**
 * Node variant: draws the face head + hat into a poly [org.melmevik.compose.composables.NodeCanvas]
 * at [size] (logical px). The draw callback is rebuilt when the
 * [McPlayerFaces.revision] changes.
 */
@Composable
fun NodeMcPlayerFace(
    id: UUID?,
    size: Float = 16f,
    modifier: PolyModifier = PolyModifier,
    hat: Boolean = true,
) {
    KeepFaceFresh(id)
    val revision = McPlayerFaces.revision
    // Including revision in the keys makes a new lambda whenever revision changes, which gives
    // NodeCanvas a different onDraw.
    val onDraw = remember(revision, id, hat) {
        { ctx: RenderContext, x: Float, y: Float, w: Float, h: Float ->
            val layers = McPlayerFaces.layers(id)
            // x and y are the node's origin as passed by NodeCanvas, and they are used unchanged
            // as the face's top-left corner.
            if (layers != null) McPlayerFaces.draw(ctx, layers, x, y, w, h, hat)
        }
    }
    NodeCanvas(modifier.size(size, size), onDraw = onDraw)
}

/**
 * Renders a player's head in [style], fit centered as a square into [size].
 * [flip] is passed on to the head drawing. Draws nothing until the skin
 * layers are available.
 */
@Composable
fun McPlayerFace(
    id: UUID?,
    style: McHeadStyle,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    flip: Boolean = false,
) {
    KeepFaceFresh(id)
    val paint = remember(id, style, flip) {
        { scope: DrawScope ->
            McPlayerFaces.revision
            val layers = McPlayerFaces.layers(id)
            if (layers != null) {
                val w = scope.size.width
                val h = scope.size.height
                // The head is drawn as the largest square that fits, centered on the longer axis;
                // for example, w=40 and h=20 give s=20, ox=10 and oy=0.
                val s = minOf(w, h)
                val ox = (w - s) / 2f
                val oy = (h - s) / 2f
                scope.drawPoly {
                    McPlayerFaces.drawHead(it, layers, ox, oy, s, style, flip)
                }
            }
        }
    }
    Box(modifier.size(size).drawBehind(paint))
}

/**
 * Styled-head overload taking a GameProfile; it forwards profile.id and all the other arguments
 * unchanged.
 */
@Composable
fun McPlayerFace(
    profile: GameProfile,
    style: McHeadStyle,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    flip: Boolean = false,
) = McPlayerFace(id = profile.id, style = style, modifier = modifier, size = size, flip = flip)

/** Node variant of the styled head, fit centered as a square into the node bounds. */
@Composable
fun NodeMcPlayerFace(
    id: UUID?,
    style: McHeadStyle,
    size: Float = 16f,
    modifier: PolyModifier = PolyModifier,
    flip: Boolean = false,
) {
    KeepFaceFresh(id)
    val revision = McPlayerFaces.revision
    val onDraw = remember(revision, id, style, flip) {
        { ctx: RenderContext, x: Float, y: Float, w: Float, h: Float ->
            val layers = McPlayerFaces.layers(id)
            // Same centering as the Box variant, but offset from the node origin x, y; for
            // example, x=5, y=5, w=30, h=20 give s=20, ox=10 and oy=5.
            val s = minOf(w, h)
            val ox = x + (w - s) / 2f
            val oy = y + (h - s) / 2f
            if (layers != null) McPlayerFaces.drawHead(ctx, layers, ox, oy, s, style, flip)
        }
    }
    NodeCanvas(modifier.size(size, size), onDraw = onDraw)
}
