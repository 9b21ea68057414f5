package org.melmevik.compose.minecraft.mc

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.mojang.authlib.GameProfile

import java.util.UUID

import kotlinx.coroutines.delay

import org.melmevik.compose.backend.drawPoly
import org.melmevik.compose.composables.NodeCanvas
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.size

/** How often the cached face is polled for a blob that has since finished loading. */
private const val FACE_REFRESH_MS = 1000L

/** Polls [McPlayerFaces] so the face repaints once its skin has loaded. */
@Composable
private fun KeepFaceFresh(id: UUID?) {
    // Keyed on id, so a new id cancels the old loop and starts another; the loop stops when this
    // leaves composition.
    LaunchedEffect(id) {
        while (true) {
            delay(FACE_REFRESH_MS)
            // The result is discarded; the call exists only to poll the cache once a second.
            McPlayerFaces.layers(id)
        }
    }
}

/**
 * The player [id]'s face scaled to [size], with the hat layer drawn when [hat] is set.
 */
@Composable
fun McPlayerFace(id: UUID?, modifier: Modifier = Modifier, size: Dp = 16.dp, hat: Boolean = true) {
    KeepFaceFresh(id)
    Box(
        modifier.size(size).drawBehind {
            // Read so the draw is invalidated when the revision changes.
            McPlayerFaces.revision
            // Draws nothing while the layers are null.
            val layers = McPlayerFaces.layers(id) ?: return@drawBehind
            // The qualified size is needed because the Dp parameter named size shadows the draw
            // scope's size.
            val w = this@drawBehind.size.width
            val h = this@drawBehind.size.height
            drawPoly {
                // Draws over the full w and h without squaring, unlike the styled variant.
                McPlayerFaces.draw(this, layers, 0f, 0f, w, h, hat)
            }
        },
    )
}

/** The face for a [GameProfile]. */
@Composable
fun McPlayerFace(profile: GameProfile, modifier: Modifier = Modifier, size: Dp = 16.dp, hat: Boolean = true) =
    McPlayerFace(profile.id, modifier, size, hat)

/**
 * Node variant of [McPlayerFace]. The draw callback is keyed on the revision, so it repaints when the
 * skin loads on its own poll (see [KeepFaceFresh]).
 */
@Composable
fun NodeMcPlayerFace(id: UUID?, size: Float = 16f, modifier: PolyModifier = PolyModifier, hat: Boolean = true) {
    KeepFaceFresh(id)
    // Read during composition so a new revision changes the remember key below and hands
    // NodeCanvas a fresh callback.
    val revision = McPlayerFaces.revision
    NodeCanvas(
        modifier.size(size, size),
        onDraw = remember(revision, id, hat) {
            { x, y, w, h ->
                McPlayerFaces.layers(id)?.let { McPlayerFaces.draw(this, it, x, y, w, h, hat) }
            }
        },
    )
}

/**
 * The player [id]'s head scaled to [size] and drawn in [style], centred in the available square,
 * with [flip] passed through to the head renderer.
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
    Box(
        modifier.size(size).drawBehind {
            // Read so the draw is invalidated when the revision changes.
            McPlayerFaces.revision
            val layers = McPlayerFaces.layers(id) ?: return@drawBehind
            // Fit the largest square and centre it; e.g. 40×24 gives side 24, left 8, top 0.
            val side = minOf(this@drawBehind.size.width, this@drawBehind.size.height)
            val left = (this@drawBehind.size.width - side) / 2f
            val top = (this@drawBehind.size.height - side) / 2f
            drawPoly { McPlayerFaces.drawHead(this, layers, left, top, side, style, flip) }
        },
    )
}

/** The styled head for a [GameProfile]. */
@Composable
fun McPlayerFace(profile: GameProfile, style: McHeadStyle, modifier: Modifier = Modifier, size: Dp = 16.dp, flip: Boolean = false) =
    McPlayerFace(profile.id, style, modifier, size, flip)

/**
 * Node variant of the styled [McPlayerFace]. The draw callback is keyed on the revision, so it repaints
 * when the skin loads.
 */
@Composable
fun NodeMcPlayerFace(
    id: UUID?,
    style: McHeadStyle,
    size: Float = 16f,
    modifier: PolyModifier = PolyModifier,
    flip: Boolean = false,
) {
    KeepFaceFresh(id)
    // Read during composition so a revision change rebuilds the remembered callback.
    val revision = McPlayerFaces.revision
    NodeCanvas(
        modifier.size(size, size),
        onDraw = remember(revision, id, style, flip) {
            { x, y, w, h ->
                val layers = McPlayerFaces.layers(id)
                // Same centring as the Box variant, shifted by the node's x and y origin.
                val side = minOf(w, h)
                if (layers != null) {
                    McPlayerFaces.drawHead(
                        this, layers,
                        x + (w - side) / 2f, y + (h - side) / 2f, side, style, flip,
                    )
                }
            }
        },
    )
}
