package org.melmevik.compose.minecraft.preview

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlin.math.PI
import net.minecraft.class_10042
import net.minecraft.class_12075
import net.minecraft.class_1309
import net.minecraft.class_243
import net.minecraft.class_276
import net.minecraft.class_308
import net.minecraft.class_310
import net.minecraft.class_4587
import org.joml.Quaternionf

private const val FULL_BRIGHT = 15728880
private const val OFFSET_Y = 0.0625f

private const val HEIGHT_CATCHUP = 12f
private const val FIT_HEIGHT = 2.1f
private const val FIT_WIDTH = 1.1f
private const val NAME_TAG_HEIGHT = 0.6f
private const val MAX_ANCHOR_GAP_SECONDS = 0.5

private val MinPreviewWidth = 48.dp
private val MinPreviewHeight = 96.dp

/**
 * Renders [entity] into an offscreen target and shows it in the layout.
 *
 * @param entity the entity to preview, or null while there isn't one (shows [fallback]).
 * @param modifier regular Compose modifier; a minimum size of 48x96 dp is always applied.
 * @param yaw model yaw in degrees.
 * @param pitch model pitch in degrees.
 * @param scale render scale.
 * @param showNameTag include the entity's name tag in the shot.
 * @param headYaw head yaw in degrees; null keeps the entity's own head yaw.
 * @param headPitch head pitch in degrees; null keeps the entity's own head pitch.
 * @param followBodyYaw subtract the entity's live head yaw from the body rotation.
 * @param verticalAnchor where the model sits vertically, as a fraction of the panel height.
 * @param live re-render every frame.
 * @param maxPx longest side in pixels of the offscreen buffer.
 * @param fallback drawn when [entity] is null or can't be rendered.
 */
@Composable
fun EntityPreview(
    entity: class_1309?,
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
    fallback: (@Composable BoxScope.() -> Unit)? = {},
) {
    val spec = remember { EntityPreviewSpec() }
    // Rebuilt only when an input changes. SideEffect runs it after every successful composition,
    // pushing the current values into spec for the render callback to read.
    val sync = remember(spec, entity, yaw, pitch, scale, showNameTag, headYaw, headPitch, followBodyYaw, verticalAnchor) {
        {
            // The resolver captures the entity from this composition, so a new entity takes effect
            // on the next sync.
            spec.resolve = { entity }
            spec.update(yaw, pitch, scale, showNameTag, headYaw, headPitch, followBodyYaw, verticalAnchor)
        }
    }
    SideEffect(sync)

    // A list compares by contents, so changing any setting gives McContent a key unequal to the
    // previous one.
    val key = listOf(entity, yaw, pitch, scale, showNameTag, headYaw, headPitch, followBodyYaw, verticalAnchor)
    EntityPreviewContent(spec, key, modifier, live, maxPx, fallback)
}

/**
 * Renders the player matched by [playerId] (null for the local player). Same parameters as
 * [EntityPreview], except the player is looked up again on every render so the preview follows
 * the in-game player.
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
    fallback: (@Composable BoxScope.() -> Unit)? = {},
) {
    val spec = remember { EntityPreviewSpec() }
    val sync = remember(spec, playerId, yaw, pitch, scale, showNameTag, headYaw, headPitch, followBodyYaw, verticalAnchor) {
        {
            // The player is looked up on every render instead of being captured once.
            spec.resolve = { findPlayer(playerId) }
            spec.update(yaw, pitch, scale, showNameTag, headYaw, headPitch, followBodyYaw, verticalAnchor)
        }
    }
    SideEffect(sync)

    val key = listOf(playerId, yaw, pitch, scale, showNameTag, headYaw, headPitch, followBodyYaw, verticalAnchor)
    EntityPreviewContent(spec, key, modifier, live, maxPx, fallback)
}

@Composable
private fun EntityPreviewContent(
    spec: EntityPreviewSpec,
    key: Any?,
    modifier: Modifier,
    live: Boolean,
    maxPx: Int,
    fallback: (@Composable BoxScope.() -> Unit)?,
) {
    // Enforce a floor size here so any consumer can use it without needing to do so.
    val sized = modifier.defaultMinSize(MinPreviewWidth, MinPreviewHeight)
    // Keyed only on spec, so the same callback survives recompositions; it reads spec on each call
    // and so always sees the latest synced values.
    val content = remember(spec) {
        { rt: class_276, _: Int, _: Int ->
            val entity = spec.resolve()
            if (entity == null) {
                // Clear the smoothed anchor so a later entity starts from its own height rather
                // than the old one.
                spec.resetAnchor()
                false
            } else {
                renderEntity(spec, rt, entity, partialTick())
            }
        }
    }
    McContent(modifier = sized, live = live, maxPx = maxPx, key = key, fallback = fallback ?: {}, render = content)
}

/** Finds the player matched by [id], or the local player when [id] is null; null while no world is loaded. */
private fun findPlayer(id: UUID?): class_1309? {
    val client = class_310.method_1551()
    val level = client.field_1687 ?: return null
    return if (id == null) client.field_1724 else level.method_18470(id)
}

/** The partial tick for this render frame. */
private fun partialTick(): Float = class_310.method_1551().method_61966().method_60637(false)

/** Draws [entity] of [spec] into the panel's own [rt]. Returns whether it actually drew anything. */
private fun renderEntity(spec: EntityPreviewSpec, rt: class_276, entity: class_1309, partialTick: Float): Boolean {
    val client = class_310.method_1551()
    val w = rt.field_1482
    val h = rt.field_1481

    // Mark the extraction as a preview so the name tag follows spec.showNameTag.
    PreviewNameTag.rendering = true
    PreviewNameTag.show = spec.showNameTag
    val renderState = try {
        client.method_1561().method_72977(entity, partialTick)
    } finally {
        PreviewNameTag.rendering = false
        PreviewNameTag.show = false
    }
    // Non living entities return a generic render state; just blank the panel rather than crash.
    val state = renderState as? class_10042 ?: return false
    state.field_61820 = FULL_BRIGHT

    if (!spec.showNameTag) {
        state.field_53337 = null
    }

    // Read before the head yaw is overwritten below, since both the body rotation and the null
    // fallback need the entity's own value.
    val liveHeadYaw = state.field_53447

    // With yaw 30 and followBodyYaw off this is 210; with it on and a live head yaw of 40 it is
    // 170.
    state.field_53446 = 180f + spec.yaw - (if (spec.followBodyYaw) liveHeadYaw else 0f)

    state.field_53447 = spec.headYaw ?: liveHeadYaw
    state.field_53448 = spec.headPitch ?: state.field_53448

    // The floor keeps the divisions finite when the state reports a zero scale. A scale of 0.5
    // with a height of 0.9 gives a unit-scale height of 1.8.
    val baseScale = state.field_53453.coerceAtLeast(0.0001f)
    val modelHeight = state.field_53330 / baseScale
    state.field_53329 /= baseScale
    state.field_53330 = modelHeight
    // Normalize the state to unit scale; the pose applies the fitted size instead.
    state.field_53453 = 1f

    val anchor = spec.smoothAnchorHeight(modelHeight)

    val entityScale = spec.modelSize(w, h)

    // Degrees to radians; the camera below gets the same tilt as the model.
    val tilt = Math.toRadians(spec.pitch.toDouble()).toFloat()
    val rotation = Quaternionf().rotateZ(PI.toFloat())
    if (tilt != 0f) rotation.mul(Quaternionf().rotateX(tilt))

    val pose = class_4587()
    // Centre horizontally and place vertically by fraction: h = 200 with verticalAnchor 0.5 puts
    // the origin at y = 100.
    pose.method_46416(w / 2f, h * spec.verticalAnchor, 0f)
    // The negative z factor mirrors depth.
    pose.method_22905(entityScale, entityScale, -entityScale)
    // Shift by half the visible height (body plus name tag).
    val visible = (anchor + spec.nameTagHeight) / 2f
    pose.method_46416(0f, visible + OFFSET_Y, 0f)
    pose.method_22907(rotation)

    // Set up the lighting for the entity.
    client.field_1773.method_71114().method_71034(class_308.class_11274.field_60028)
    val camera = class_12075().also {
        it.field_63081 = Quaternionf().rotateY(PI.toFloat()).also { o ->
            if (tilt != 0f) o.mul(Quaternionf().rotateX(tilt))
        }
        it.field_63078 = class_243.field_1353
        it.field_63080 = class_243.field_1353
    }

    val features = client.field_1773.method_72911()
    client.method_1561()
        .method_72976(state, camera, 0.0, 0.0, 0.0, pose, features.method_73003())
    features.method_73002()
    // Flush the buffered vertices so nothing is left over for the next draw.
    client.method_22940().method_23000().method_22993()
    return true
}
