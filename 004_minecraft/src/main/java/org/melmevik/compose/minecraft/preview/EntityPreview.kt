/*
 * Draws an entity, or a player found by id, as a posed model into a Minecraft render target from
 * Compose. Each public composable keeps one EntityPreviewSpec and pushes its current arguments
 * into it in a SideEffect after every composition. A draw lambda, remembered per spec, resolves
 * the entity only when McContent calls it. renderEntity writes a preview pose into eight entity
 * fields, renders, then puts the saved values back and clears the PreviewNameTag flags in a
 * finally block.
 */
package org.melmevik.compose.minecraft.preview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_06196994
import net.minecraft.unmapped.C_14999373
import net.minecraft.unmapped.C_16155876
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_45510667
import net.minecraft.unmapped.C_74425583
import org.lwjgl.opengl.GL11
import java.util.UUID

// Packed light coordinates for full brightness.
private const val FULL_BRIGHT = (0xF0 shl 16) or 0xF0

// Extra vertical offset added when centring the model.
private const val OFFSET_Y = 0.0625f
private const val NAME_TAG_HEIGHT = 0.6f

private const val MAX_ANCHOR_GAP_SECONDS = 0.5
private const val HEIGHT_CATCHUP = 12f

private const val FIT_HEIGHT = 2.1f
private const val FIT_WIDTH = 1.1f

private val MinPreviewWidth = 48.dp
private val MinPreviewHeight = 96.dp

/**
 * Renders [entity] as an inventory-style model into a Minecraft render target.
 * When there is no entity to draw, [fallback] is shown instead.
 */
@Composable
fun EntityPreview(
    entity: C_74425583?,
    modifier: Modifier = Modifier,
    yaw: Float = 0f,
    pitch: Float = 0f,
    scale: Float = 1f,
    showNameTag: Boolean = false,
    headYaw: Float? = 0f,
    headPitch: Float? = 0f,
    followBodyYaw: Boolean = false,
    verticalAnchor: Float = 0.5f,
    live: Boolean = true,
    maxPx: Int = 1024,
    fallback: (@Composable BoxScope.() -> Unit)? = {
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
            BasicText("Unknown Entity", style = TextStyle(color = Color.White))
        }
    },
) {
    // The spec is created once and then mutated rather than rebuilt, so the draw lambda remembered
    // against it stays valid across recompositions.
    val spec = remember { EntityPreviewSpec() }
    SideEffect {
        // The lambda captures this composition's entity, so a later draw resolves to the most
        // recently composed argument.
        spec.resolve = { entity }
        spec.update(yaw, pitch, scale, showNameTag, headYaw, headPitch, followBodyYaw, verticalAnchor)
    }
    // The key list holds every pose argument, so it differs whenever any one of them changes.
    EntityPreviewContent(
        spec = spec,
        key = listOf(entity, yaw, pitch, scale, showNameTag, headYaw, headPitch, followBodyYaw, verticalAnchor),
        modifier = modifier,
        live = live,
        maxPx = maxPx,
        fallback = fallback,
    )
}

/**
 * Companion of [EntityPreview] that resolves the player at draw time (null = self, otherwise looked up
 * in the world by UUID).
 */
@Composable
fun PlayerPreview(
    playerId: UUID?,
    modifier: Modifier = Modifier,
    yaw: Float = 0f,
    pitch: Float = 0f,
    scale: Float = 1f,
    showNameTag: Boolean = false,
    headYaw: Float? = 0f,
    headPitch: Float? = 0f,
    followBodyYaw: Boolean = false,
    verticalAnchor: Float = 0.5f,
    live: Boolean = true,
    maxPx: Int = 1024,
    fallback: (@Composable BoxScope.() -> Unit)? = {
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
            BasicText("Unknown Player", style = TextStyle(color = Color.White))
        }
    },
) {
    val spec = remember { EntityPreviewSpec() }
    SideEffect {
        // The player is looked up on each draw, so the preview can track a player who joins or
        // leaves after composition.
        spec.resolve = { findPlayer(playerId) }
        spec.update(yaw, pitch, scale, showNameTag, headYaw, headPitch, followBodyYaw, verticalAnchor)
    }
    EntityPreviewContent(
        spec = spec,
        key = listOf(playerId, yaw, pitch, scale, showNameTag, headYaw, headPitch, followBodyYaw, verticalAnchor),
        modifier = modifier,
        live = live,
        maxPx = maxPx,
        fallback = fallback,
    )
}

// Shared body: draws whatever the spec resolves at draw time.
@Composable
private fun EntityPreviewContent(
    spec: EntityPreviewSpec,
    key: Any,
    modifier: Modifier,
    live: Boolean,
    maxPx: Int,
    fallback: @Composable (BoxScope.() -> Unit)?,
) {
    val target = modifier.defaultMinSize(MinPreviewWidth, MinPreviewHeight)
    // Keyed only on spec, so the lambda keeps its identity; it reads spec fields on each call and
    // still sees values written by the latest SideEffect.
    val draw = remember(spec) {
        { rt: C_06196994, _: Int, _: Int ->
            val entity = spec.resolve()
            if (entity == null) {
                // Clearing the anchor means a later entity starts its smoothing fresh; returning
                // false is the no-entity case the doc comment ties to the fallback.
                spec.resetAnchor()
                false
            } else {
                renderEntity(spec, rt, entity, partialTick())
            }
        }
    }
    McContent(target, live, maxPx, key, fallback = fallback, draw = draw)
}

/**
 * Returns null whenever there is no world, even for a null id; a null id returns mc.f_28396371,
 * anything else is looked up in the world.
 */
private fun findPlayer(id: UUID?): C_74425583? {
    val mc = Minecraft.m_20213497()
    val world = mc.f_26407825 ?: return null
    if (id == null) return mc.f_28396371
    return world.m_25677377(id) as C_74425583?
}

/**
 * Always 1, so each blend of the form prev + t * (cur - prev) below reduces to prev + (cur -
 * prev).
 */
private fun partialTick(): Float = 1f

private fun renderEntity(
    spec: EntityPreviewSpec,
    rt: C_06196994,
    entity: C_74425583,
    partialTick: Float,
): Boolean {
    val mc = Minecraft.m_20213497()
    val width = rt.f_30707394
    val height = rt.f_78498832

    val liveBodyRot = entity.f_14416847 + partialTick * C_45510667.m_83449261(entity.f_21972499 - entity.f_14416847)
    val liveHeadRot = entity.f_28781883 + partialTick * C_45510667.m_83449261(entity.f_50412996 - entity.f_28781883)
    val liveHeadYaw = C_45510667.m_83449261(liveHeadRot - liveBodyRot)
    // Example with followBodyYaw and liveHeadYaw 30: yaw 0 gives bodyRot -30; a null headYaw then
    // gives headRot -30 + 30 = 0, while headYaw 0 gives -30.
    val bodyRot = spec.yaw - (if (spec.followBodyYaw) liveHeadYaw else 0f)
    val headRot = bodyRot + (spec.headYaw ?: liveHeadYaw)
    // A null spec.headPitch falls back to the entity's own blended value.
    val headPitch = spec.headPitch ?: (entity.f_45219594 + partialTick * (entity.f_03549461 - entity.f_45219594))
    // The anchor height is passed through the spec's smoothing, whose state resetAnchor clears.
    val anchor = spec.smoothAnchorHeight(entity.f_80245663)

    val size = spec.modelSize(width, height)

    // The eight fields overwritten inside the try are copied here so the finally block can restore
    // the entity exactly, even if rendering throws.
    val savedBodyRot = entity.f_21972499
    val savedBodyRotO = entity.f_14416847
    val savedHeadRot = entity.f_50412996
    val savedHeadRotO = entity.f_28781883
    val savedYRot = entity.f_80130373
    val savedYRotO = entity.f_74900774
    val savedXRot = entity.f_03549461
    val savedXRotO = entity.f_45219594
    val dispatcher = mc.m_64046137()

    GL11.glEnable(GL11.GL_NORMALIZE)
    C_37925375.m_60522809()
    C_37925375.m_55305366()
    try {
        // Set inside the try so the finally block always resets both flags to false.
        PreviewNameTag.rendering = true
        PreviewNameTag.show = spec.showNameTag

        // Each current/previous pair receives the same value, so any linear blend between them
        // yields that value at every partial tick.
        entity.f_21972499 = bodyRot
        entity.f_14416847 = bodyRot
        entity.f_50412996 = headRot
        entity.f_28781883 = headRot
        entity.f_80130373 = headRot
        entity.f_74900774 = headRot
        entity.f_03549461 = headPitch
        entity.f_45219594 = headPitch

        // Example: verticalAnchor 0.5 on a 200-pixel-high target gives a y argument of 100, with x
        // at half the width.
        C_37925375.m_36201038(width / 2f, height * spec.verticalAnchor, 50f)
        C_37925375.m_77345436(-size, size, size)
        // centre the model between its feet and the top of its anchor height (plus name tag room)
        C_37925375.m_36201038(0f, (anchor + spec.nameTagHeight) / 2f + OFFSET_Y, 0f)
        C_37925375.m_51248307(180f, 0f, 0f, 1f)
        // This call is skipped entirely when spec.pitch is 0.
        if (spec.pitch != 0f) C_37925375.m_51248307(spec.pitch, 1f, 0f, 0f)
        // The 135 and -135 calls share the (0, 1, 0) arguments and bracket the C_14999373 call
        // between them.
        C_37925375.m_51248307(135f, 0f, 1f, 0f)
        C_14999373.m_00064778()
        C_37925375.m_51248307(-135f, 0f, 1f, 0f)

        dispatcher.m_62091015(180f)
        // Set to false only for this draw; the finally block sets it back to true.
        dispatcher.m_89820716(false)
        @Suppress("CAST_NEVER_SUCCEEDS")
        dispatcher.m_94187705(entity as C_42232651, 0.0, 0.0, 0.0, 0f, partialTick, true)
    } finally {
        // The cleanup calls and the field restores run whether or not the render above succeeded.
        dispatcher.m_89820716(true)
        C_37925375.m_23590488()
        C_14999373.m_94129982()
        C_37925375.m_73776498()
        C_37925375.m_79158255(C_16155876.f_37399854)
        C_37925375.m_52015173()
        C_37925375.m_79158255(C_16155876.f_46745136)
        GL11.glDisable(GL11.GL_NORMALIZE)

        entity.f_21972499 = savedBodyRot
        entity.f_14416847 = savedBodyRotO
        entity.f_50412996 = savedHeadRot
        entity.f_28781883 = savedHeadRotO
        entity.f_80130373 = savedYRot
        entity.f_74900774 = savedYRotO
        entity.f_03549461 = savedXRot
        entity.f_45219594 = savedXRotO

        PreviewNameTag.rendering = false
        PreviewNameTag.show = false
    }
    return true
}
