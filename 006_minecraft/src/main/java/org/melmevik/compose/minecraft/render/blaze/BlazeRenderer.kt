/*
 * Records 2D draw calls as an ordered list of ops, each a function of class_332, to be replayed
 * later. Quads tessellated by the base class reach submit and become Mesh objects wrapped in
 * MeshOp. Text, items, outlines, backdrops and live draws get their own op types. mark and since
 * cut out ranges of ops together with the bitmaps and draw boxes they used, so callers can check,
 * shift, fade, layer and append them again. The screenCuts and screenReads counters decide whether
 * such a range may be moved. finish hands out the list; runs and coalesce merge compatible meshes
 * into fewer submissions; reset clears everything for the next pass.
 */
package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.textures.GpuTextureView
import java.util.function.IntSupplier
import kotlin.jvm.JvmField
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.class_10799
import net.minecraft.class_11231
import net.minecraft.class_11244
import net.minecraft.class_1799
import net.minecraft.class_2477
import net.minecraft.class_276
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_4588
import net.minecraft.class_5481
import net.minecraft.class_8030
import net.minecraft.class_9848
import org.joml.Matrix3x2f
import org.joml.Matrix4f
import org.joml.Matrix4fc
import org.joml.Vector3f
import org.melmevik.compose.minecraft.mc.GuiItemRenderer
import org.melmevik.compose.minecraft.mixin.render.BufferBuilderAccessor
import org.melmevik.compose.minecraft.profile.RenderCounters
import org.melmevik.compose.minecraft.render.ColorMath
import org.melmevik.compose.minecraft.render.EffectParams
import org.melmevik.compose.minecraft.render.TextureRenderer
import org.melmevik.compose.render.BitmapTextureCache
import org.melmevik.compose.render.CapturingRenderer
import org.melmevik.compose.render.PolyBackdrop
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyEffect
import org.melmevik.compose.render.PolyEffectChain
import org.melmevik.compose.render.PolyGlyphPage
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.PolyTessellator

/** Records draws as GUI render-state ops that are later replayed into a [class_332]. */
internal class BlazeRenderer(private val guiScale: Float, private val keepVertices: Boolean = false) :
  PolyTessellator(),
  TextureRenderer,
  CapturingRenderer,
  GuiItemRenderer {

  /**
   * Every recorded draw, in draw order. Replay calls each entry on one class_332. layer, fade and
   * since work on the tail from an index mark, so entries before a mark must not be removed while
   * that mark is in use.
   */
  private val ops = ArrayList<(class_332) -> Unit>()

  /**
   * Every bitmap sampled, in order and with duplicates. since() slices this list by the index
   * saved in a mark; the bitmaps set cannot serve that purpose because it has no order.
   */
  private val bitmapLog = ArrayList<PolyBitmap>()

  /** The bitmaps sampled since the last [reset]. */
  val bitmaps = HashSet<PolyBitmap>()

  /**
   * Maps device pixels to GUI pixels. For example, with guiScale 2 a vertex at device x 100 lands
   * at GUI x 50. It is shared by every mesh recorded without rotation.
   */
  private val elementPose = Matrix3x2f().scale(1f / guiScale)

  /**
   * Read once at construction. rectGui clamps GUI-pixel rects against these values, and matches()
   * refuses reuse once the window reports anything else.
   */
  private val screenW = class_310.method_1551().method_22683().method_4486()
  private val screenH = class_310.method_1551().method_22683().method_4502()

  /**
   * Only differences matter: mark saves both values and since compares them. rectGui bumps
   * screenCuts whenever it clamps or drops a rect, and backdropSource bumps screenReads, so any
   * range containing either event is recorded as not movable.
   */
  private var screenCuts = 0
  private var screenReads = 0

  /** Whether a game-framebuffer backdrop was used since the last [reset]. */
  var usesGameFrame = false
    private set

  /**
   * Scratch array returned by deviceBox. Its contents stay valid only until the next deviceBox
   * call, so callers read it straight away.
   */
  private val boxScratch = FloatArray(4)

  /**
   * Created on first use by a LiveOp replay and reused after that. Each replay resets it when
   * done, so it never carries ops from one replay to the next.
   */
  private var liveRenderer: BlazeRenderer? = null

  /**
   * Adds the bitmap to the deduplicated set and to the ordered log, and returns the texture
   * reference that BitmapTextures holds for it at this moment.
   */
  override fun bitmapTexture(bitmap: PolyBitmap): Any {
    bitmaps += bitmap
    val ref = BitmapTextures.get(bitmap)
    bitmapLog.add(bitmap)
    return ref
  }

  /**
   * flush runs first so that pending tessellated quads become ops before the sizes are counted.
   * The array holds, in order: op count, bitmap log size, draw-box mark, screenCuts and
   * screenReads. since reads these values back by position.
   */
  override fun mark(): Any {
    flush()
    return intArrayOf(
      ops.size,
      bitmapLog.size,
      drawBoxMark,
      screenCuts,
      screenReads,
    )
  }

  /**
   * Flushes, then copies the op and bitmap slices taken after the mark. Sublists are views, so the
   * copies keep the capture stable when the lists later grow or are cleared. The current texture
   * references are stored so valid() can compare them later.
   */
  override fun since(mark: Any): Any {
    flush()
    val m = mark as IntArray
    val bmps = ArrayList(bitmapLog.subList(m[1], bitmapLog.size))
    val list = ArrayList(ops.subList(m[0], ops.size))
    val refs = bmps.map(BitmapTextures::get)
    val fs = drawBoxesSince(m[2])
    // Movable only if nothing was cut at the screen edge or read from the screen since the mark.
    val movable = m[3] == screenCuts && m[4] == screenReads
    return Captured(list, bmps, refs, fs, movable)
  }

  /**
   * A capture holds only while three things are true: each bitmap still maps to the identical
   * reference object, none of its texture views is closed, and, when the glyph atlas generation
   * has changed, none of its ops refers to a closed texture. The texture list is worked out once
   * and cached on the capture. The stored generation is updated after a pass, so that check runs
   * only once per new generation.
   */
  override fun valid(captured: Any): Boolean {
    val c = captured as Captured
    for (i in c.bitmaps.indices) {
      if (BitmapTextures.get(c.bitmaps[i]) !== c.refs[i]) return false
    }
    val textures = c.textures ?: LayerOp.texturesOf(c.ops).also { c.textures = it }
    if (textures.any(GpuTextureView::isClosed)) return false
    if (c.glyphGeneration != GlyphAtlas.generation) {
      if (c.ops.any { LayerOp.closed(it) }) return false
      c.glyphGeneration = GlyphAtlas.generation
    }
    return true
  }

  /**
   * The same content moved [dx] and [dy] device pixels: by whole GUI pixels where the shift allows
   * it, by a fraction otherwise. Null when an op cannot move or would leave the screen.
   */
  override fun shiftedCapture(captured: Any, dx: Float, dy: Float): Any? {
    // Any single op that cannot move makes the whole result null. This means a shifted capture is
    // either complete or absent.
    val c = captured as Captured
    if (!c.movable) return null

    // The draw boxes move even when there are no ops, so an empty capture still shifts.
    val boxes = shiftedBoxes(c.boxes, dx, dy)
    if (c.ops.isEmpty()) return Captured(c.ops, c.bitmaps, c.refs, boxes, true)

    // Example: with guiScale 2, dx 6 gives gx 3.0, which is a whole shift of 3 GUI pixels; dx 5
    // gives gx 2.5, which takes the fractional path. The 1e-4 tolerance absorbs float error in the
    // division.
    val gx = dx / guiScale
    val gy = dy / guiScale
    val ix = gx.roundToInt()
    val iy = gy.roundToInt()
    val whole = abs(gx - ix) < 1e-4f && abs(gy - iy) < 1e-4f
    val ops = c.ops
    val out = ArrayList<(class_332) -> Unit>(ops.size)
    for (i in ops.indices) {
      val op = ops[i]
      out += (if (whole) shiftWhole(op, ix, iy) else shiftFraction(op, gx, gy)) ?: return null
    }
    return Captured(out, c.bitmaps, c.refs, boxes, true)
  }

  /** Whether [captured] may be re-emitted in parts: only movable captures of plain meshes. */
  override fun recuttable(captured: Any) =
    (captured as Captured).movable && captured.ops.all { it is MeshOp && !it.mesh.glass }

  /**
   * Puts the capture's bitmaps back into the set and the log, so that the bitmaps its re-emitted
   * parts sample count as used, and a since() taken around the recut slices them.
   */
  override fun beginRecut(captured: Any) {
    val c = captured as Captured
    bitmaps += c.bitmaps
    bitmapLog.addAll(c.bitmaps)
  }

  /**
   * True only when the rect lies fully within 0..screenW by 0..screenH; touching an edge still
   * counts as inside.
   */
  private fun onScreen(r: class_8030): Boolean = r.method_49620() >= 0 && r.method_49618() >= 0
    && r.method_49621() <= screenW && r.method_49619() <= screenH

  /**
   * Null or empty mesh lists count as off-screen. As a result, text that was never baked can never
   * pass a shift check.
   */
  private fun onScreen(meshes: List<Mesh>?): Boolean {
    if (meshes.isNullOrEmpty()) return false
    for (i in meshes.indices) {
      if (!onScreen(meshes[i].comp_4274())) return false
    }
    return true
  }

  /**
   * Each op type moves by its own means. Glass meshes and text without baked meshes refuse to
   * move. A layer must already lie strictly inside the screen before it moves. After the move, the
   * result must still be fully on screen, or the method returns null.
   */
  private fun shiftWhole(op: (class_332) -> Unit, ix: Int, iy: Int): ((class_332) -> Unit)? {
    val moved: ((class_332) -> Unit)? = when (op) {
      is MeshOp -> {
        if (op.mesh.glass) return null
        MeshOp(op.mesh.shifted(-ix, -iy))
      }

      is BakedTextOp -> {
        if (op.meshes.isNullOrEmpty()) return null
        op.shifted(-ix, -iy)
      }

      is LiveTextOp -> {
        if (op.meshes.isNullOrEmpty()) return null
        op.shifted(-ix, -iy)
      }

      is OutlineOp -> op.shifted(-ix, -iy)
      is ItemGlint.Op -> op.shifted(-ix, -iy)
      is LayerOp -> {
        // A layer may only move when it lies strictly inside the screen.
        val b = op.bounds
        if (b.method_49620() > 0 && b.method_49618() > 0
          && b.method_49621() < screenW && b.method_49619() < screenH
        ) {
          op.moved(-ix, -iy)
        } else return null
      }

      else -> return null
    }
    // The check runs on the moved op, so a shift that pushes content off an edge is rejected
    // rather than clipped.
    val inside = when (moved) {
      is MeshOp -> onScreen(moved.mesh.comp_4274())
      is BakedTextOp -> onScreen(moved.meshes)
      is LiveTextOp -> onScreen(moved.meshes)
      is OutlineOp -> onScreen(moved.bounds)
      is ItemGlint.Op -> onScreen(moved.bounds)
      is LayerOp -> onScreen(moved.bounds)
      else -> false
    }
    return if (inside) moved else null
  }

  /**
   * Only meshes, baked text, live text and item glint can move by a fraction of a GUI pixel;
   * outlines, layers and live ops give null. Mesh.moved itself refuses scissored and glass meshes.
   */
  private fun shiftFraction(op: (class_332) -> Unit, gx: Float, gy: Float): ((class_332) -> Unit)? =
    when (op) {
      is MeshOp -> op.mesh.moved(gx, gy)?.takeIf { onScreen(it.comp_4274()) }?.let(::MeshOp)
      is BakedTextOp -> op.moved(gx, gy)?.takeIf { onScreen(it.meshes) }
      is LiveTextOp -> op.moved(gx, gy)?.takeIf { onScreen(it.meshes) }
      is ItemGlint.Op -> op.moved(gx, gy).takeIf { onScreen(it.bounds) }
      else -> null
    }

  /**
   * A capture that is not movable bumps screenCuts. Any mark taken before this append then sees a
   * changed count, so a larger capture that contains this one cannot be movable either. Ops, draw
   * boxes and bitmaps are re-added in the same order the capture recorded them.
   */
  override fun append(captured: Any) {
    flush()
    val c = captured as Captured
    if (!c.movable) screenCuts++
    ops.addAll(c.ops)
    appendDrawBoxes(c.boxes)
    bitmaps.addAll(c.bitmaps)
    bitmapLog.addAll(c.bitmaps)
  }

  /**
   * Extends the base state key with the GUI scale and the screen size. Results keyed under one
   * scale or window size are then never taken for another.
   */
  override fun writeStateKey() {
    super.writeStateKey()
    keyAdd(guiScale)
    keyAdd(screenW.toFloat())
    keyAdd(screenH.toFloat())
  }

  /** Whether ops recorded earlier may be drawn again at [guiScale] with the window this size. */
  fun matches(guiScale: Float): Boolean {
    // The window is read fresh on each call and compared with the size stored at construction.
    val window = class_310.method_1551().method_22683()
    return guiScale == this.guiScale &&
      screenW == window.method_4486() && screenH == window.method_4502()
  }

  /**
   * Clears ops, bitmaps, the game-frame flag and the tessellator state. screenCuts and screenReads
   * are left alone, because only their change between a mark and since is ever compared.
   */
  fun reset() {
    ops.clear()
    bitmapLog.clear()
    bitmaps.clear()
    usesGameFrame = false
    resetTessellator()
  }

  /**
   * Tells callers this renderer supports layers, so layerMark, layer and fade may be used.
   */
  override val layered: Boolean get() = true

  /**
   * A layer mark is only the current op index. layer and fade cast it back to Int, so it must come
   * from this method on the same renderer.
   */
  override fun layerMark(): Any = ops.size

  /**
   * A layer without an effect: the ops since the mark are grouped and drawn at the given alpha.
   */
  override fun layer(mark: Any, alpha: Float) {
    hoistedLayer(mark, alpha, null)
  }

  override fun layer(
    mark: Any,
    alpha: Float,
    chain: PolyEffectChain,
    x0: Float,
    y0: Float,
    x1: Float,
    y1: Float,
    radius: Float,
    scale: Float,
  ) {
    // Bundles the effect chain, its rectangle, radius and scale into one LayerEffect that each
    // layer built from this mark receives.
    hoistedLayer(mark, alpha, LayerEffect(chain, x0, y0, x1, y1, radius, scale))
  }

  /**
   * Removes the ops recorded since the mark, because clearing the sublist shortens ops, and then
   * adds them back as one or more layers. An empty tail does nothing.
   */
  private fun hoistedLayer(mark: Any, alpha: Float, effect: LayerEffect?) {
    val sub = ops.subList(mark as Int, ops.size)
    if (sub.isEmpty()) return
    val all = ArrayList(sub)
    sub.clear()

    // Glass meshes are lifted out of the layer and recorded faded in place; the ops on either
    // side of them form separate layers.
    var from = 0
    // Example: a tail of [A, G, B, C], where G is a glass mesh, becomes layer(A), G faded by
    // alpha, and then layer(B, C). A tail with no glass becomes one layer, because from stays 0.
    for (i in all.indices) {
      val glass = all[i] as? MeshOp ?: continue
      if (!glass.mesh.glass) continue
      if (i > from) addLayer(all.subList(from, i), alpha, effect)
      ops.add(MeshOp(glass.mesh.faded(alpha)))
      from = i + 1
    }
    if (from == 0) addLayer(all, alpha, effect)
    else if (from < all.size) addLayer(all.subList(from, all.size), alpha, effect)
  }

  /**
   * LayerOp.of receives the GUI scale, the screen size and the current blend mode. When it gives
   * null, nothing is added for this slice.
   */
  private fun addLayer(list: List<(class_332) -> Unit>, alpha: Float, effect: LayerEffect?) {
    val op = LayerOp.of(list, alpha, guiScale, screenW, screenH, effect, blendMode)
    if (op != null) ops.add(op)
  }

  /**
   * Alpha of 1 or more leaves ops untouched. Every faded op is built before any is written back,
   * so when one op has no faded form the method returns false with ops unchanged.
   */
  override fun fade(mark: Any, alpha: Float): Boolean {
    if (alpha >= 1f) return true
    val from = mark as Int
    // Fades only the ops recorded since the mark; an op with no faded form fails the fade.
    val faded = ArrayList<(class_332) -> Unit>(ops.size - from)
    for (i in from..<ops.size) {
      faded += when (val op = ops[i]) {
        is MeshOp -> MeshOp(op.mesh.faded(alpha))
        is BakedTextOp -> op.faded(alpha)
        is LiveTextOp -> op.faded(alpha)
        is LayerOp -> op.faded(alpha)
        is LiveOp -> op.faded(alpha)
        is ItemGlint.Op -> op.faded(alpha)
        else -> return false
      }
    }
    for (i in faded.indices) ops[from + i] = faded[i]
    return true
  }

  /**
   * The box is as wide as the widest line and as tall as all the lines together.
   */
  private fun touchText(lines: List<String>, x: Float, y: Float, scale: Float, shadow: Boolean, literal: Boolean) {
    val font = class_310.method_1551().field_1772
    touchText(lines.maxOf { lineWidth(font, it, literal) }, lines.size, x, y, scale, shadow)
  }

  private fun lineWidth(font: class_327, line: String, literal: Boolean): Int =
    TextWidths.of(font, line, literal)

  /**
   * Example: max width 40, 2 lines, a font line height of 9 and scale 1 give w = 41 and h = 19.
   * These are mapped by the state's scale and translation, then through deviceBox. A shadowed text
   * opens two draw records over the same box, one per pass.
   */
  private fun touchText(maxWidth: Int, count: Int, x: Float, y: Float, scale: Float, shadow: Boolean) {
    val font = class_310.method_1551().field_1772
    val w = (maxWidth + 1f) * scale
    val h = (count * font.field_2000 + 1f) * scale
    val b = deviceBox(
      x * state.sx + state.tx, y * state.sy + state.ty,
      (x + w) * state.sx + state.tx, (y + h) * state.sy + state.ty,
    )
    repeat(if (shadow) 2 else 1) {
      beginDraw()
      touch(b[0], b[1], b[2], b[3])
    }
  }

  override fun submit(
    texture: Any, premultiplied: Boolean, nearest: Boolean, verts: FloatArray,
    colors: IntArray, bounds: FloatArray,
  ) {
    // Picks one of three forms by the texture type. Any draw whose bounds rectGui drops as
    // off-screen records nothing.
    RenderCounters.op()
    // A backdrop becomes a glass mesh on the LiquidGlass pipeline. Its box grows by the spec's pad
    // on every side, and its colours are replaced by zeros.
    if (texture is BackdropSpec) {
      val p = texture.pad
      val box = rectGui(texture.x0 - p, texture.y0 - p, texture.x1 + p, texture.y1 + p) ?: return
      val setup = GlyphAtlas.page(PolyGlyphPage.pages[0]).setup()
      ops.add(
        MeshOp(
          Mesh(
            LiquidGlass.pipeline, setup, elementPose, verts, IntArray(colors.size), box, false,
            backdrop = texture,
          )
        )
      )
      return
    }
    val box = rectGui(bounds[0], bounds[1], bounds[2], bounds[3]) ?: return
    if (texture is ItemGlint.Key) {
      ops.add(ItemGlint.Op(texture, elementPose, verts, colors, box))
      return
    }
    // The texture setup comes from the reference type. Anything unrecognised falls back to the
    // first glyph page.
    val setup = when (texture) {
      is AbstractTextureRef -> texture.setup(nearest)
      is GpuTextureView -> class_11231.method_70900(texture, sampler(nearest))
      is PolyGlyphPage.Page -> GlyphAtlas.page(texture).setup(nearest)
      else -> GlyphAtlas.page(PolyGlyphPage.pages[0]).setup()
    }
    // A non-zero blend mode takes a pipeline from BlendPipelines. Otherwise the premultiplied flag
    // chooses between the two stock pipelines.
    val pipeline = if (blendMode != 0) BlendPipelines.of(blendMode, premultiplied)
    else if (premultiplied) class_10799.field_59968
    else class_10799.field_56883
    ops.add(MeshOp(Mesh(pipeline, setup, elementPose, verts, colors, box, keepVertices)))
  }

  override fun blendSupported(mode: Int) = BlendPipelines.supports(mode)
  override fun layerBlendSupported(mode: Int) = BlendPipelines.supports(mode)

  override fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float) {
    mcText(text, x, y, color, shadow, scale, literal = false)
  }

  override fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float, literal: Boolean) {
    // With a projection active, text goes through projectedText, so it is tessellated like any
    // quad and follows the projection.
    if (state.proj != null) {
      projectedText(text, x, y, mulAlpha(color, state.alpha), shadow, scale, literal, flat = false)
      return
    }
    mcText(text, x, y, color, shadow, scale, literal, snapX = true)
  }

  override fun mcText(
    text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float,
    literal: Boolean, snapX: Boolean,
  ) {
    if (state.proj != null) {
      projectedText(text, x, y, mulAlpha(color, state.alpha), shadow, scale, literal, flat = false)
      return
    }
    // Text is skipped when it is non-finite, fully transparent after the state alpha, or when a
    // clip exists but lies wholly off-screen; the return inside let leaves the whole method. flush
    // comes first so earlier quads stay ahead of this text in ops.
    if (!finiteText(x, y, scale)) return
    flush()
    val c = mulAlpha(color, state.alpha)
    if (c ushr 24 == 0) return
    val clip = state.clip
    val scissor = clip?.let {
      rectGui(it[0], it[1], it[2], it[3])
        ?: return
    }
    val font = class_310.method_1551().field_1772
    // Single-line text takes the direct path and avoids splitting and list allocation. Multi-line
    // text is split and touched as one block.
    if (text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
      touchText(lineWidth(font, text, literal), 1, x, y, scale, shadow)
      textLine(font, text, 0, x, y, c, shadow, scale, literal, snapX, scissor)
    } else {
      val lines = text.lines()
      touchText(lines, x, y, scale, shadow, literal)
      for ((i, line) in lines.withIndex()) textLine(font, line, i, x, y, c, shadow, scale, literal, snapX, scissor)
    }
  }

  private fun textLine(
    font: class_327, line: String, index: Int, x: Float, y: Float, c: Int,
    shadow: Boolean, scale: Float, literal: Boolean, snapX: Boolean, scissor: class_8030?,
  ) {
    // Empty lines still advance the line index, so the lines after them keep their vertical
    // position.
    if (line.isEmpty()) return
    val m = lineMatrix(x, y, index, font.field_2000, scale, snapX)
    val seq = visualOrder(line, literal)
    // Obfuscated text changes every frame, so it keeps no baked vertices.
    val formatted = '§' in line
    // Baking happens only with keepVertices on, and never for non-literal formatted text
    // containing §k. Formatted text, or text when class_2477.method_10517().method_29428() is
    // true, is baked through the font. Otherwise GlyphQuads is tried first, and bakeText is the
    // fallback.
    val baked = if (keepVertices && !(!literal && formatted && line.contains("§k", ignoreCase = true))) {
      if (formatted || class_2477.method_10517().method_29428())
        bakeText(font, seq, m, c, shadow, scissor)
      else GlyphQuads.bake(font, line, m, c, shadow, scissor) ?: bakeText(font, seq, m, c, shadow, scissor)
    } else null
    // The lambda is the fallback that BakedTextOp uses when baked is null or its textures have
    // closed. It redraws through vanillaText with whatever colour it is handed.
    ops.add(BakedTextOp(baked, c) { g, color -> vanillaText(g, font, seq, m, color, shadow, scissor) })
  }

  /**
   * Returns false when the caller must draw the item itself: a glinted stack while ItemGlint is
   * usable, a projection, a rotation, a faded state, non-finite coordinates or an empty size.
   * Returns true when handled, including when the clip lies fully off-screen and nothing is drawn.
   */
  override fun guiItem(stack: class_1799, x: Float, y: Float, w: Float, h: Float): Boolean {
    val s = state
    if (stack.method_7958() && ItemGlint.usable) return false
    if (s.proj != null) return false
    if (s.rot != null || s.alpha < 1f) return false
    if (!finiteText(x, y, 1f) || w <= 0f || h <= 0f) return false
    flush()
    val clip = s.clip
    val scissor = clip?.let {
      rectGui(it[0], it[1], it[2], it[3])
        ?: return true
    }
    val b = deviceBox(
      x * s.sx + s.tx, y * s.sy + s.ty,
      (x + w) * s.sx + s.tx, (y + h) * s.sy + s.ty,
    )
    beginDraw(); touch(b[0], b[1], b[2], b[3])
    // Items are modelled at 16x16 GUI units.
    val m = guiPose()
      .translate(x * s.sx + s.tx, y * s.sy + s.ty)
      .scale(s.sx * w / 16f, s.sy * h / 16f)
    ops.add { vanillaItem(it, stack, m, scissor) }
    return true
  }

  override fun mcTextLive(text: String, x: Float, y: Float, color: () -> Int, shadow: Boolean, scale: Float) =
    mcTextLive(text, x, y, IntSupplier { color() }, shadow, scale, literal = false)

  override fun mcTextLive(
    text: String, x: Float, y: Float, color: () -> Int, shadow: Boolean, scale: Float, literal: Boolean,
  ) = mcTextLive(text, x, y, IntSupplier { color() }, shadow, scale, literal)

  override fun mcTextLive(
    text: String, x: Float, y: Float, color: IntSupplier, shadow: Boolean, scale: Float,
    literal: Boolean,
  ) {
    val formatted = '§' in text
    if (state.proj == null && (literal || !formatted || !text.contains("§k", ignoreCase = true))) {
      if (keepVertices && !formatted && !class_2477.method_10517().method_29428()) {
        if (!finiteText(x, y, scale)) return
        flush()
        val alpha = state.alpha
        val clip = state.clip
        val scissor = clip?.let {
          rectGui(it[0], it[1], it[2], it[3])
            ?: return
        }
        // The lines are touched as non-literal, which matches this path's precondition that the
        // text holds no '§'.
        val lines = textLines(text)
        touchText(lines, x, y, scale, shadow, literal = false)
        val font = class_310.method_1551().field_1772
        lines.forEachIndexed { index, line ->
          if (line.isNotEmpty()) {
            val m = lineMatrix(x, y, index, font.field_2000, scale, snapX = true)
            val seq = visualOrder(line)
            // Baked in white so the live colour can be written into the vertices each frame.
            val meshes = GlyphQuads.bake(font, line, m, -1, shadow, scissor, false)
            val op = LiveTextOp(meshes, color, alpha, fallback = { g, c ->
              vanillaText(g, font, seq, m, c, shadow, scissor)
            })
            ops.add(op)
          }
        }
        return
      }
      keyedTextLive(text, x, y, color, shadow, scale, literal)
      return
    }
    live { it.mcText(text, x, y, color.asInt, shadow, scale, literal) }
  }

  /**
   * Works out the padded box of all lines and records a LiveOp keyed on the colour, so the text is
   * redrawn only when the supplied colour changes. beginDraw runs once, and a single touch covers
   * every line.
   */
  private fun keyedTextLive(
    text: String, x: Float, y: Float, color: IntSupplier, shadow: Boolean, scale: Float,
    literal: Boolean,
  ) {
    if (!finiteText(x, y, scale)) return
    flush()
    beginDraw()
    val font = class_310.method_1551().field_1772
    var bounds: class_8030? = null
    textLines(text).forEachIndexed { index, line ->
      if (line.isNotEmpty()) {
        val m = lineMatrix(x, y, index, font.field_2000, scale, snapX = true)
        // Each line's rect grows by 4 on every side before it is mapped through the line matrix.
        // For example, a rect at 0,0 sized 50 by 9 becomes -4,-4 sized 58 by 17. Lines with no
        // rect add nothing.
        val r = font.method_71795(visualOrder(line, literal), 0f, 0f, -1, shadow, false, 0).method_71800()
          ?: return@forEachIndexed
        val b = class_8030(r.method_49620() - 4, r.method_49618() - 4, r.comp_1196() + 8, r.comp_1197() + 8)
          .method_71523(m)
        bounds = bounds?.let { rectUnion(it, b) } ?: b
      }
    }
    // All lines empty or unmeasured: nothing is recorded.
    val b = bounds ?: return
    // The union is in GUI pixels. Multiplying by guiScale converts it to device pixels, which
    // touch and rectGui expect; rectGui divides them back.
    val x0 = b.method_49620() * guiScale
    val y0 = b.method_49618() * guiScale
    val x1 = b.method_49621() * guiScale
    val y1 = b.method_49619() * guiScale
    touch(x0, y0, x1, y1)
    val box = rectGui(x0, y0, x1, y1) ?: return
    ops.add(LiveOp(state.copy(), { it.mcText(text, x, y, color.asInt, shadow, scale, literal) }, color, box))
  }

  /**
   * A new matrix is returned on every call, because callers translate and scale it in place. rot
   * holds a, b, c, d, tx, ty with x' = a*x + b*y + tx and y' = c*x + d*y + ty. Here it is
   * reordered into JOML's column order.
   */
  private fun guiPose(): Matrix3x2f {
    val pose = Matrix3x2f().scale(1f / guiScale)
    val rot = state.rot ?: return pose
    return pose.mul(Matrix3x2f(rot[0], rot[2], rot[1], rot[3], rot[4], rot[5]))
  }

  /** Device-space bounds of the box, through the state's rotation when there is one. */
  private fun deviceBox(x0: Float, y0: Float, x1: Float, y1: Float): FloatArray {
    val b = boxScratch
    val m = state.rot
    if (m == null) {
      b[0] = min(x0, x1); b[1] = min(y0, y1); b[2] = max(x0, x1); b[3] = max(y0, y1)
    } else {
      // Taking the min and max of each term separately gives the exact bounds of the mapped
      // rectangle. Example: a quarter turn 0, -1, 1, 0, 0, 0 on 0,0 to 10,5 gives -5,0 to 0,10.
      b[0] = min(m[0] * x0, m[0] * x1) + min(m[1] * y0, m[1] * y1) + m[4]
      b[2] = max(m[0] * x0, m[0] * x1) + max(m[1] * y0, m[1] * y1) + m[4]
      b[1] = min(m[2] * x0, m[2] * x1) + min(m[3] * y0, m[3] * y1) + m[5]
      b[3] = max(m[2] * x0, m[2] * x1) + max(m[3] * y0, m[3] * y1) + m[5]
    }
    return b
  }

  /**
   * abs(v) <= Float.MAX_VALUE is false for NaN and for both infinities. The check therefore
   * rejects positions and scales that are not finite after the state transform.
   */
  private fun finiteText(x: Float, y: Float, scale: Float): Boolean {
    val s = state
    return abs(x * s.sx + s.tx) <= Float.MAX_VALUE &&
      abs(y * s.sy + s.ty) <= Float.MAX_VALUE &&
      abs(s.sx * scale) <= Float.MAX_VALUE && abs(s.sy * scale) <= Float.MAX_VALUE
  }

  /**
   * The line's start and its line offset are each passed through snap. Example: index 2, line
   * height 9, scale 1 and sy 1 add snap(18) to the snapped y. x is snapped only when snapX is set.
   */
  private fun lineMatrix(x: Float, y: Float, index: Int, lineHeight: Int, scale: Float, snapX: Boolean): Matrix3x2f {
    val tx = x * state.sx + state.tx
    return guiPose()
      .translate(
        if (snapX) snap(tx) else tx,
        snap(y * state.sy + state.ty) + snap(index * lineHeight * scale * state.sy),
      )
      .scale(state.sx * scale, state.sy * scale)
  }

  override fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float) =
    mcTextOutline(text, x, y, color, outlineColor, scale, literal = false)

  override fun mcTextOutline(
    text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float,
    literal: Boolean,
  ) {
    // With a projection, the outline becomes eight offset text copies drawn through the
    // tessellator rather than an OutlineOp.
    if (state.proj != null) {
      projectedOutline(text, x, y, color, outlineColor, scale, literal)
      return
    }
    mcTextOutline(text, x, y, color, outlineColor, scale, literal, snapX = true)
  }

  override fun mcTextOutline(
    text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float,
    literal: Boolean, snapX: Boolean,
  ) {
    if (state.proj != null) {
      projectedOutline(text, x, y, color, outlineColor, scale, literal)
      return
    }
    // The outline is skipped when its faded alpha is 0 or the clip lies fully off-screen. The text
    // call at the end still runs and makes its own checks.
    if (!finiteText(x, y, scale)) return
    val a = mulAlpha(outlineColor, state.alpha) ushr 24
    val clip = state.clip
    val scissor = clip?.let {
      rectGui(it[0], it[1], it[2], it[3])
    }
    if (a != 0 && (clip == null || scissor != null)) {
      flush()
      val s = state
      val ox = x * s.sx + s.tx
      // Without snapping, the outline is placed at the floored x, and the remainder is handed to
      // McOutlines as a sub-pixel offset. For example, ox 12.7 gives px 12 and offset 0.7.
      val px = if (snapX) snap(ox) else floor(ox)
      val py = snap(y * s.sy + s.ty)
      val outline = McOutlines.get(
        text, scale * s.sx, scale * s.sy,
        if (snapX) 0f else ox - px, 0f, literal,
      )
      // McOutlines may return null, and then only the text is drawn. The outline box extends its
      // pad beyond the text origin.
      if (outline != null) {
        val x0 = px - outline.pad
        val y0 = py - outline.pad
        val box = deviceBox(x0, y0, x0 + outline.w, y0 + outline.h)
        val bounds = rectGui(box[0], box[1], box[2], box[3])
        if (bounds != null) {
          // One draw record covers the outline's device box. The halo below scales each colour
          // channel by the faded alpha. For example, a red channel of 0x20 at alpha 128 gives 0x20
          // * 128 / 255 = 16.
          beginDraw()
          touch(box[0], box[1], box[2], box[3])
          // Premultiplied outline colour at the faded alpha.
          val halo = (a shl 24) or
            (((outlineColor ushr 16 and 0xFF) * a / 255) shl 16) or
            (((outlineColor ushr 8 and 0xFF) * a / 255) shl 8) or
            ((outlineColor and 0xFF) * a / 255)
          // Without rotation the shared elementPose is enough; with rotation, guiPose adds the
          // rotation.
          val pose = if (s.rot == null) elementPose else guiPose()
          ops.add(OutlineOp(outline, pose, x0, y0, halo, bounds, scissor))
        }
      }
    }
    // The text is drawn after the outline op, so it sits on top, and it is drawn with no shadow.
    mcText(text, x, y, color, shadow = false, scale, literal, snapX)
  }

  /**
   * Draws eight copies in flat outline colour, each offset by one text unit (scale) toward a
   * neighbour cell, and then the text itself on top. The outline's alpha after fading is tested
   * once for all eight copies.
   */
  private fun projectedOutline(
    text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float, literal: Boolean,
  ) {
    val o = mulAlpha(outlineColor, state.alpha)
    if (o ushr 24 != 0) for (dy in -1..1) for (dx in -1..1) if (dx != 0 || dy != 0) {
      projectedText(text, x + dx * scale, y + dy * scale, o, false, scale, literal, flat = true)
    }
    projectedText(text, x, y, mulAlpha(color, state.alpha), false, scale, literal, flat = false)
  }

  /**
   * Renders each line's glyphs into a GlyphCapture through a 4x4 pose, then re-emits every
   * captured quad through quadPx. In this way projected text passes through the tessellator like
   * any other quad. Renderables with no texture view are skipped.
   */
  private fun projectedText(
    text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float,
    literal: Boolean, flat: Boolean,
  ) {
    if (color ushr 24 == 0 || !finiteText(x, y, scale)) return
    val font = class_310.method_1551().field_1772
    val s = state
    val cap = GlyphCapture()
    textLines(text).forEachIndexed { index, line ->
      if (line.isNotEmpty()) {
        val pose = Matrix4f()
          .translation(x * s.sx + s.tx, (y + index * font.field_2000 * scale) * s.sy + s.ty, 0f)
          .scale(s.sx * scale, s.sy * scale, 1f)
        val prepared = font.method_71795(visualOrder(line, literal), 0f, 0f, color, shadow, false, 0)
        beginDraw()
        visitRenderables(prepared) { _, view, render ->
          if (view == null) return@visitRenderables
          // The capture is reused for each renderable; setting n to 0 discards the previous glyphs
          // while keeping the arrays.
          cap.n = 0
          render(pose, cap)
          begin(view, false)
          val v = cap.verts
          var q = 0
          // Each vertex is four floats x, y, u, v, and each quad is four vertices. Offsets o..o+3
          // hold the first corner and o+8..o+11 the third, so quadPx receives opposite corners
          // with their UVs. A flat draw uses the one colour; otherwise the first vertex's captured
          // colour is used.
          while (q + 3 < cap.n) {
            val o = q * 4
            quadPx(
              v[o], v[o + 1], v[o + 8], v[o + 9], v[o + 2], v[o + 3], v[o + 10], v[o + 11],
              if (flat) color else cap.colors[q],
            )
            q += 4
          }
        }
      }
    }
  }

  /**
   * Returns an empty list when the text has no bounds or lies wholly outside the scissor. Returns
   * null when any renderable lacks a pipeline or a texture view. Otherwise it returns one Mesh for
   * each consecutive stretch of renderables that share a pipeline and a view.
   */
  private fun bakeText(
    font: class_327, seq: class_5481, m: Matrix3x2f, color: Int,
    shadow: Boolean, scissor: class_8030?,
  ): List<Mesh>? {
    val prepared = font.method_71795(seq, 0f, 0f, color, shadow, false, 0)
    var bounds = prepared.method_71800()?.method_71523(m) ?: return emptyList()
    if (scissor != null) bounds = scissor.method_49701(bounds) ?: return emptyList()
    val pose = Matrix4f().mul(m)
    val meshes = ArrayList<Mesh>(1)
    var pipeline: RenderPipeline? = null
    var view: GpuTextureView? = null
    var cap = GlyphCapture()
    // Null result: the text holds something that cannot be baked.
    var unknown = false

    // Turns the current capture into a mesh and starts a fresh one. It does nothing before the
    // first renderable or when nothing was captured.
    fun close() {
      val p = pipeline ?: return
      val v = view ?: return
      if (cap.n == 0) return
      meshes.add(cap.mesh(p, v, bounds, true, scissor))
      cap = GlyphCapture()
    }

    visitRenderables(prepared) { p, v, render ->
      if (p == null || v == null) {
        unknown = true
        return@visitRenderables
      }
      // A change of pipeline or view closes the stretch, so each mesh binds exactly one of each.
      if (p !== pipeline || v !== view) {
        close()
        pipeline = p
        view = v
      }
      render(pose, cap)
    }
    if (unknown) return null
    // The last stretch has no following change to close it, so it is closed here.
    close()
    return meshes
  }

  override fun texture(
    target: class_276, x: Float, y: Float, w: Float, h: Float, u0: Float, v0: Float, u1: Float,
    v1: Float, alpha: Float,
  ) {
    // A target with no view draws nothing. Both v coordinates pass through targetV before the
    // view-based overload runs.
    val view = target.method_71639() ?: return
    texture(view, x, y, w, h, u0, targetV(v0), u1, targetV(v1), alpha)
  }

  override fun backdropSource(): PolyTessellator.BackdropSource? {
    val view = UiBlur.backdrop ?: return null
    // Reading the screen makes any range that contains this draw immovable. A missing blur
    // backdrop returns null and counts nothing.
    screenReads++
    return PolyTessellator.BackdropSource(view, UiBlur.backdropWidth.toFloat(), UiBlur.backdropHeight.toFloat(), topDownTargets)
  }

  /**
   * beginDraw runs before the alpha test, so even a fully transparent call opens a draw record.
   * The colour puts alpha a in all four channels; for example, a = 128 gives 0x80808080. The
   * texture key combines the view with the cell count.
   */
  internal fun itemGlint(
    target: class_276, cells: Int, x: Float, y: Float, w: Float, h: Float, u0: Float, v0: Float,
    u1: Float, v1: Float, alpha: Float,
  ) {
    val view = target.method_71639() ?: return
    beginDraw()
    val a = ColorMath.alphaByte(alpha * state.alpha)
    if (a == 0) return
    begin(ItemGlint.key(view, cells), true)
    val x0 = x * state.sx + state.tx
    val y0 = y * state.sy + state.ty
    quadPx(
      x0, y0, x0 + w * state.sx, y0 + h * state.sy, u0, targetV(v0), u1, targetV(v1),
      (a shl 24) or (a shl 16) or (a shl 8) or a,
    )
  }

  fun texture(
    view: GpuTextureView, x: Float, y: Float, w: Float, h: Float, u0: Float, v0: Float,
    u1: Float, v1: Float, alpha: Float,
  ) {
    // A plain textured quad in the same colour form as itemGlint. The view is bound as the texture
    // with the boolean flag begin receives here.
    beginDraw()
    val a = ColorMath.alphaByte(alpha * state.alpha)
    if (a == 0) return
    begin(view, true)
    val x0 = x * state.sx + state.tx
    val y0 = y * state.sy + state.ty
    quadPx(x0, y0, x0 + w * state.sx, y0 + h * state.sy, u0, v0, u1, v1, (a shl 24) or (a shl 16) or (a shl 8) or a)
  }

  override fun backdropGlass(
    x: Float, y: Float, w: Float, h: Float, radius: Float, band: Float, refraction: Float,
    alpha: Float,
  ) {
    // Maps the legacy band, radius and refraction parameters to a single refraction effect. A
    // rotated state draws nothing. Example pad: bandPx 10 and k 0.5 give 10 * 0.5 * 1.12 + 4.5 =
    // 10.1.
    flush()
    beginDraw()
    val s = state
    if (s.rot != null) return
    val a = ColorMath.alphaByte(alpha * s.alpha)
    if (a == 0) return
    val x0 = EffectParams.lowEdge(x, w, s.sx, s.tx)
    val x1 = EffectParams.highEdge(x, w, s.sx, s.tx)
    val y0 = EffectParams.lowEdge(y, h, s.sy, s.ty)
    val y1 = EffectParams.highEdge(y, h, s.sy, s.ty)
    val scale = EffectParams.scaleOf(s.sx, s.sy)
    val bandPx = EffectParams.legacyBand(band, scale)
    val r = EffectParams.legacyRadius(radius, scale)
    val k = EffectParams.legacyStrength(refraction) / 255f
    val chain = PolyEffectChain(listOf(PolyEffect.Refract(bandPx.toFloat(), k, 0.12f)))
    val backdrop = PolyBackdrop(0, chain, 1, 0f, false, 0)
    val pad = bandPx * k * 1.12f + 2.5f + 2f
    emitBackdrop(BackdropSpec(x0, y0, x1, y1, r.toFloat(), pad, a / 255f, backdrop, 1f, 2.5f, null, null, guiScale))
  }

  /**
   * Reports 7 always, with 8 added while EffectShaders.hookActive() is true.
   */
  override fun effectSupport(): Int = 7 or (if (EffectShaders.hookActive()) 8 else 0)

  override fun backdropEffect(
    x: Float, y: Float, w: Float, h: Float, radius: Float, backdrop: PolyBackdrop,
    alpha: Float,
  ) {
    // flush first keeps earlier quads ahead of the backdrop in ops.
    flush()
    val s = state
    if (s.rot != null) {
      // Rotated backdrops fall back to a plain rectangle in the fallback colour.
      val f = backdrop.fallbackColor
      if (f ushr 24 != 0) rect(x, y, w, h, mulAlpha(f, alpha), radius)
      return
    }
    beginDraw()
    // The effect alpha is capped at 1 in the spec. A non-positive alpha records nothing, but
    // beginDraw has already run.
    val a = alpha * s.alpha
    if (a <= 0f) return
    val x0 = EffectParams.lowEdge(x, w, s.sx, s.tx)
    val x1 = EffectParams.highEdge(x, w, s.sx, s.tx)
    val y0 = EffectParams.lowEdge(y, h, s.sy, s.ty)
    val y1 = EffectParams.highEdge(y, h, s.sy, s.ty)
    val scale = EffectParams.scaleOf(s.sx, s.sy)
    val liquid = backdrop.chain.liquid?.let { BackdropSpec.packLiquid(it, s.sx, s.sy, s.tx, s.ty, scale) }
    // Negative padding counts as zero. The clip is copied, so later changes to the state's clip
    // leave this spec unchanged.
    val pad = max(backdrop.padding, 0f) * scale
    emitBackdrop(
      BackdropSpec(
        x0, y0, x1, y1, radius * scale, pad, min(a, 1f), backdrop, scale, 0f,
        s.clip?.copyOf(), liquid, guiScale,
      )
    )
  }

  /**
   * A backdrop whose source is 1 marks the game frame as used. A liquid backdrop touches a box
   * grown by its pad. The spec goes out as one quad whose texture is the spec itself, which submit
   * turns into a glass mesh. flush then closes it as its own op.
   */
  private fun emitBackdrop(spec: BackdropSpec) {
    if (spec.backdrop.source == 1) usesGameFrame = true
    val reach = if (spec.liquid != null) spec.pad else 0f
    touch(spec.x0 - reach, spec.y0 - reach, spec.x1 + reach, spec.y1 + reach)
    begin(spec, false)
    quadPx(spec.x0, spec.y0, spec.x1, spec.y1, 0f, 0f, 1f, 1f, 0)
    flush()
  }

  /**
   * The op's extent is unknown, so the whole screen is touched. With no key, the op redraws on
   * every replay.
   */
  override fun live(draw: (PolyRenderer) -> Unit) {
    flush()
    beginDraw()
    touchAll()
    ops.add(LiveOp(state.copy(), draw))
  }

  override fun live(x: Float, y: Float, w: Float, h: Float, key: () -> Int, draw: (PolyRenderer) -> Unit) {
    live(x, y, w, h, IntSupplier { key() }, draw)
  }

  /**
   * Works out the device bounds the same way as deviceBox but inline, without the shared scratch
   * array. An area lying wholly off-screen still touches, but records no op.
   */
  override fun live(x: Float, y: Float, w: Float, h: Float, key: IntSupplier, draw: (PolyRenderer) -> Unit) {
    flush()
    beginDraw()
    val s = state
    val ax = x * s.sx + s.tx
    val bx = (x + w) * s.sx + s.tx
    val ay = y * s.sy + s.ty
    val by = (y + h) * s.sy + s.ty
    var x0 = min(ax, bx)
    var x1 = max(ax, bx)
    var y0 = min(ay, by)
    var y1 = max(ay, by)
    val m = s.rot
    if (m != null) {
      val l = min(m[0] * x0, m[0] * x1) + min(m[1] * y0, m[1] * y1) + m[4]
      val r = max(m[0] * x0, m[0] * x1) + max(m[1] * y0, m[1] * y1) + m[4]
      val t = min(m[2] * x0, m[2] * x1) + min(m[3] * y0, m[3] * y1) + m[5]
      val b = max(m[2] * x0, m[2] * x1) + max(m[3] * y0, m[3] * y1) + m[5]
      x0 = l
      x1 = r
      y0 = t
      y1 = b
    }
    touch(x0, y0, x1, y1)
    val box = rectGui(x0, y0, x1, y1) ?: return
    ops.add(LiveOp(s.copy(), draw, key, box))
  }

  /**
   * Returns the live list, not a copy. A later reset empties it, so a caller that keeps the result
   * must copy it.
   */
  fun finish(): List<(class_332) -> Unit> {
    flush()
    return ops
  }

  /** The device rect in GUI pixels, clamped to the screen; counts a cut when it had to clamp. */
  private fun rectGui(x0: Float, y0: Float, x1: Float, y1: Float): class_8030? {
    // Example: guiScale 2 with x0 -3 and x1 9 gives fl = -2 and fr = 5. l clamps to 0, so the rect
    // is 5 wide and one cut is counted. A rect with no area after clamping also counts as a cut
    // and gives null.
    val fl = floor(x0 / guiScale).toInt()
    val ft = floor(y0 / guiScale).toInt()
    val fr = ceil(x1 / guiScale).toInt()
    val fb = ceil(y1 / guiScale).toInt()
    val l = max(fl, 0)
    val t = max(ft, 0)
    val r = min(fr, screenW)
    val b = min(fb, screenH)
    if (fl < 0 || ft < 0 || fr > screenW || fb > screenH || r <= l || b <= t) screenCuts++
    return if (r > l && b > t) class_8030(l, t, r - l, b - t) else null
  }

  /**
   * A range taken by since. refs line up with bitmaps by index. glyphGeneration starts at the
   * generation current when the capture is made, and textures is filled on the first valid() call.
   */
  private class Captured(
    val ops: List<(class_332) -> Unit>,
    val bitmaps: List<PolyBitmap>,
    val refs: List<AbstractTextureRef>,
    val boxes: FloatArray,
    val movable: Boolean,
  ) {
    var glyphGeneration = GlyphAtlas.generation
    var textures: List<GpuTextureView>? = null
  }

  /**
   * meshes are null when the text was not baked, and invoke then draws through the fallback. The
   * colour is kept so that a faded copy can scale its alpha. Only the last faded copy is cached,
   * keyed by alpha.
   */
  class BakedTextOp(
    val meshes: List<Mesh>?,
    private val color: Int,
    private val draw: (class_332, Int) -> Unit,
  ) : (class_332) -> Unit {
    private var fadedOp: BakedTextOp? = null
    private var fadedAlpha = Float.NaN

    /**
     * The shifted meshes share vertex and colour arrays with these. The fallback draw goes through
     * shiftedDraw with the same offset.
     */
    fun shifted(dx: Int, dy: Int): BakedTextOp =
      BakedTextOp(meshes?.map { it.shifted(dx, dy) }, color) { g, c ->
        shiftedDraw(g, dx, dy) { draw(it, c) }
      }

    /**
     * Moving by a fraction fails for the whole op when any mesh refuses to move.
     */
    fun moved(gx: Float, gy: Float): BakedTextOp? {
      if (meshes.isNullOrEmpty()) return null
      val out = ArrayList<Mesh>(meshes.size)
      for (m in meshes) out += m.moved(gx, gy) ?: return null
      return BakedTextOp(out, color) { g, c -> movedDraw(g, gx, gy) { draw(it, c) } }
    }

    fun faded(alpha: Float): BakedTextOp {
      fadedOp?.let { if (fadedAlpha == alpha) return it }
      val op = BakedTextOp(meshes?.map { it.faded(alpha) }, ColorMath.alphaMul(color, alpha), draw)
      fadedOp = op
      fadedAlpha = alpha
      return op
    }

    /**
     * Baked meshes are used only while none of their textures has closed; otherwise the fallback
     * redraws in the stored colour.
     */
    override fun invoke(g: class_332) {
      if (meshes != null && meshes.none { it.closed }) {
        for (i in meshes.indices) {
          RenderCounters.batch(meshes[i].vertexCount)
          g.field_59826.method_70919(meshes[i])
        }
        return
      }
      draw(g, color)
    }
  }

  /**
   * A vertex consumer that keeps, for each vertex, four floats x, y, u, v and one colour. z and
   * every other attribute are dropped. The two arrays grow together, so verts always holds four
   * floats per colour slot.
   */
  class GlyphCapture : class_4588 {
    var verts = FloatArray(64)
    var colors = IntArray(16)
    var n = 0
    private val transformed = Vector3f()

    /**
     * Copies only the first n vertices, so the capture can keep growing or be discarded. The
     * sampler is built with nearest set, and the mesh is marked to carry a lightmap value.
     */
    fun mesh(
      pipeline: RenderPipeline, view: GpuTextureView, bounds: class_8030, keep: Boolean,
      scissor: class_8030?,
    ): Mesh {
      val sampler = sampler(true)
      val setup = class_11231.method_70902(view, sampler)!!
      return Mesh(
        pipeline, setup, Matrix3x2f(), verts.copyOf(n * 4), colors.copyOf(n), bounds, keep, scissor,
        lightmap = true,
      )
    }

    fun addVertex(x: Float, y: Float, z: Float): GlyphCapture = apply {
      // At capacity both arrays double. For example, n = 16 grows colors to 32 and verts to 128.
      if (n == colors.size) {
        colors = colors.copyOf(n * 2)
        verts = verts.copyOf(n * 8)
      }
      verts[n * 4] = x
      verts[n * 4 + 1] = y
      n++
    }

    /**
     * The position is mapped through the pose before it is stored, so captured vertices are
     * already in the pose's space.
     */
    override fun method_22918(pose: Matrix4fc, x: Float, y: Float, z: Float): class_4588 {
      val v = pose.transformPosition(x, y, z, transformed)
      return addVertex(v.x(), v.y(), v.z())
    }

    /**
     * Writes into the most recently added vertex, so it must follow addVertex.
     */
    fun setUv(u: Float, v: Float): GlyphCapture = apply {
      verts[n * 4 - 2] = u
      verts[n * 4 - 1] = v
    }

    fun setColor(color: Int): GlyphCapture = apply {
      colors[n - 1] = color
    }

    fun setColor(r: Int, g: Int, b: Int, a: Int): GlyphCapture =
      setColor(a shl 24 or (r shl 16) or (g shl 8) or b)

    /**
     * These attributes are accepted and ignored, so glyph rendering can call them freely.
     */
    fun setUv1(u: Int, v: Int): GlyphCapture = this
    fun setUv2(u: Int, v: Int): GlyphCapture = this
    fun setNormal(x: Float, y: Float, z: Float): GlyphCapture = this
    fun setLineWidth(width: Float): GlyphCapture = this

    override fun method_22912(f: Float, g: Float, h: Float): class_4588 = addVertex(f, g, h)
    override fun method_22913(f: Float, g: Float): class_4588 = setUv(f, g)
    override fun method_39415(i: Int): class_4588 = setColor(i)
    override fun method_1336(i: Int, j: Int, k: Int, l: Int): class_4588 = setColor(i, j, k, l)
    override fun method_60796(i: Int, j: Int): class_4588 = setUv1(i, j)
    override fun method_22921(i: Int, j: Int): class_4588 = setUv2(i, j)
    override fun method_22914(f: Float, g: Float, h: Float): class_4588 = setNormal(f, g, h)
    override fun method_75298(f: Float): class_4588 = setLineWidth(f)
  }

  /** Runs [draw] on a nested renderer at replay time; with a [key], reuses the result while it holds. */
  private inner class LiveOp(
    private val s: PolyTessellator.State,
    private val draw: (PolyRenderer) -> Unit,
    private val key: IntSupplier? = null,
    override val box: class_8030? = null,
    private val dx: Int = 0,
    private val dy: Int = 0,
  ) : (class_332) -> Unit, LiveDraw {
    /**
     * Set after each fresh draw from the nested renderer's usesGameFrame. A cached replay leaves
     * it as it was.
     */
    override var gameFrame = false
      private set
    /**
     * Layers from the previous fresh draw. They are released before they are replaced, so layer
     * resources never pile up.
     */
    private var held: List<LayerOp> = emptyList()
    /**
     * Cached only for keyed ops: the drawn ops, their merged runs, the key they were drawn under,
     * and a pin on the bitmaps they sampled.
     */
    private var drawn: List<(class_332) -> Unit>? = null
    private var drawnRuns: List<(class_332) -> Unit> = emptyList()
    private var drawnKey = 0
    private var drawnPin: BitmapTextureCache<AbstractTextureRef>.Pin = BitmapTextures.unpinned
    private var fadedOp: LiveOp? = null
    private var fadedAlpha = Float.NaN

    /**
     * The copy takes a copied state with its alpha multiplied, so it redraws in full at the new
     * alpha. It is cached for the last alpha only.
     */
    fun faded(alpha: Float): LiveOp {
      fadedOp?.let { if (fadedAlpha == alpha) return it }
      val op = LiveOp(s.copy().also { it.alpha *= alpha }, draw, key, box, dx, dy)
      fadedOp = op
      fadedAlpha = alpha
      return op
    }

    /**
     * Offsets add up across shifts and are applied to each drawn op at replay time through
     * shiftOp. The box shifts at once.
     */
    override fun shifted(dx: Int, dy: Int): (class_332) -> Unit =
      LiveOp(s, draw, key, box?.shifted(dx, dy), this.dx + dx, this.dy + dy)

    /**
     * With no key, or before the first draw, an op always counts as changed. After that it is
     * unchanged only while the key matches, the pin is intact and no drawn layer is stale.
     */
    override fun changed(): Boolean {
      val k = key ?: return true
      val d = drawn ?: return true
      if (k.asInt == drawnKey && drawnPin.intact() && d.none { LayerOp.stale(it) }) return false
      return true
    }

    override fun samplesAtlas(): Boolean {
      val d = drawn ?: return false
      return d.any { LayerOp.samplesAtlas(it) }
    }

    /**
     * A cache hit replays the stored runs and refreshes the pin. Otherwise the draw runs on the
     * shared nested renderer, using a copy of the state saved when the op was recorded. That
     * renderer is built with keepVertices off, so its text draws through the vanilla path.
     */
    override fun invoke(g: class_332) {
      val keyed = key
      val k = keyed?.asInt ?: 0
      val cached = drawn
      if (cached != null && keyed != null && k == drawnKey && drawnPin.intact() &&
        cached.none { LayerOp.closed(it) }
      ) {
        drawnPin.touch()
        val merged = drawnRuns
        for (i in merged.indices) merged[i](g)
        return
      }
      val r = liveRenderer ?: BlazeRenderer(guiScale).also { liveRenderer = it }
      r.state = s.copy()
      draw(r)
      val finished = r.finish()
      // The renderer's list is cleared on reset, so a cached result needs its own copy.
      val out = if (dx == 0 && dy == 0) {
        // A keyed result is cached, so it must be copied out of the nested renderer's list, which
        // reset empties below. An unkeyed one is replayed at once and may use the list directly.
        if (keyed != null) ArrayList(finished) else finished
      } else finished.map { shiftOp(it, dx, dy) }
      if (held.isNotEmpty()) {
        val layers = held
        for (i in layers.indices) layers[i].release()
        held = emptyList()
      }
      if (out.any { it is LayerOp }) held = out.filterIsInstance<LayerOp>()
      // Merging leaves text ops out; the runs are then replayed immediately.
      val merged = runs(out, text = false)
      for (i in merged.indices) merged[i](g)
      gameFrame = r.usesGameFrame
      if (keyed != null) {
        drawn = out
        drawnRuns = merged
        drawnKey = k
        // The pin is taken before r.reset(), which clears r.bitmaps.
        drawnPin = BitmapTextures.pin(r.bitmaps, false)
      }
      r.reset()
      // Glyphs added to the atlas during the nested draw are uploaded before the next op samples
      // it.
      GlyphAtlas.uploadDirty()
    }
  }

  /**
   * Meshes are baked in white and recoloured in place. base keeps the original colours from
   * construction, so the method can tell text vertices (white) from shadow vertices even after
   * rewrites. Shifted and moved copies pass on the same base.
   */
  class LiveTextOp(
    val meshes: List<Mesh>?,
    private val color: IntSupplier,
    private val alpha: Float,
    private val base: List<IntArray>? = meshes?.map { it.colors.copyOf() },
    private val fallback: (class_332, Int) -> Unit,
  ) : (class_332) -> Unit {
    private var drawn = 0
    private var hasDrawn = false
    private var written = 0
    private var hasWritten = false
    private var fadedOp: LiveTextOp? = null
    private var fadedAlpha = Float.NaN

    fun shifted(dx: Int, dy: Int): LiveTextOp =
      LiveTextOp(meshes?.map { it.shifted(dx, dy) }, color, alpha, base) { g, c ->
        shiftedDraw(g, dx, dy) { fallback(it, c) }
      }

    fun moved(gx: Float, gy: Float): LiveTextOp? {
      if (meshes.isNullOrEmpty()) return null
      val out = ArrayList<Mesh>(meshes.size)
      for (m in meshes) out += m.moved(gx, gy) ?: return null
      return LiveTextOp(out, color, alpha, base) { g, c -> movedDraw(g, gx, gy) { fallback(it, c) } }
    }

    fun faded(a: Float): LiveTextOp {
      fadedOp?.let { if (fadedAlpha == a) return it }
      // The faded copy detaches its meshes, so its colour rewrites never touch this op's arrays;
      // base stays shared.
      val op = LiveTextOp(meshes?.map { it.detached() }, color, alpha * a, base, fallback)
      fadedOp = op
      fadedAlpha = a
      return op
    }

    // Changed when the op has never drawn or the faded colour differs from the last one drawn.
    fun changed(): Boolean {
      val c = ColorMath.alphaMul(color.asInt, alpha)
      return !hasDrawn || c != drawn
    }

    override fun invoke(g: class_332) {
      // The colour is recorded even when fully transparent, so changed() compares against what was
      // last asked for.
      val c = ColorMath.alphaMul(color.asInt, alpha)
      drawn = c
      hasDrawn = true
      if (c ushr 24 == 0) return
      if (meshes != null && meshes.none { it.closed }) {
        // Colour arrays are rewritten only when the colour differs from the last write. The shadow
        // colour comes from class_9848.method_61321 at 0.25. For example, a base of 0xFFFFFFFF
        // takes c, and any other base takes sc.
        val rewrite = !hasWritten || c != written
        written = c
        hasWritten = true
        val sc = if (rewrite) class_9848.method_61321(c, 0.25f) else 0
        for (k in meshes.indices) {
          if (rewrite) {
            // White vertices take the text colour, the rest the shadow colour.
            val dst = meshes[k].colors
            val src = base!![k]
            for (i in dst.indices) dst[i] = if ((src[i] and 0xFFFFFF) == 0xFFFFFF) c else sc
          }
          RenderCounters.batch(meshes[k].vertexCount)
          g.field_59826.method_70919(meshes[k])
        }
        return
      }
      fallback(g, c)
    }
  }

  class Mesh(
    private val pipeline: RenderPipeline,
    private val textureSetup: class_11231,
    private val pose: Matrix3x2f,
    private val verts: FloatArray,
    internal val colors: IntArray,
    private val bounds: class_8030,
    private val keep: Boolean,
    private val scissor: class_8030? = null,
    private val lightmap: Boolean = false,
    internal val backdrop: BackdropSpec? = null,
  ) : class_11244 {
    @JvmField var gpu: Any? = null
    @JvmField var gpuVertex = 0
    @JvmField var lastDrawn = 0
    @JvmField var lastDrawnNanos = 0L
    @JvmField var lastPass = 0
    /**
     * Set after the first method_70917 call. Capture is tried only on later writes.
     */
    private var drawn = false
    private var fadedMesh: Mesh? = null
    private var fadedAlpha = Float.NaN
    private var keptPipeline: RenderPipeline? = null

    val vertexCount: Int get() = colors.size

    val texture: GpuTextureView? get() = textureSetup.comp_4052()

    /**
     * A mesh with no texture counts as open.
     */
    val closed: Boolean get() = textureSetup.comp_4052()?.isClosed ?: false

    val glass: Boolean get() = backdrop != null

    /**
     * Prepends a translation by -dx, -dy to the pose and shifts bounds, scissor and backdrop. The
     * vertex and colour arrays are shared, not copied.
     */
    fun shifted(dx: Int, dy: Int): Mesh = Mesh(
      pipeline, textureSetup,
      Matrix3x2f().translation(-dx.toFloat(), -dy.toFloat()).mul(pose),
      verts, colors, bounds.shifted(dx, dy), keep, scissor?.shifted(dx, dy), lightmap,
      backdrop?.shifted(dx, dy),
    )

    /**
     * Refuses scissored and glass meshes. Otherwise it floors the left and top edges and ceils the
     * right and bottom so the box covers the fractional position. Example: left 10, right 30, gx
     * 0.5 gives left 10 and width 21.
     */
    fun moved(gx: Float, gy: Float): Mesh? {
      if (scissor != null || backdrop != null) return null
      val l = floor(bounds.method_49620() + gx).toInt()
      val t = floor(bounds.method_49618() + gy).toInt()
      val box = class_8030(
        l, t,
        ceil(bounds.method_49621() + gx).toInt() - l,
        ceil(bounds.method_49619() + gy).toInt() - t,
      )
      return Mesh(
        pipeline, textureSetup, Matrix3x2f().translation(gx, gy).mul(pose), verts, colors, box, keep,
        null, lightmap,
      )
    }

    /**
     * Cached for the last alpha. Glass fades its backdrop spec and keeps its colours. Other meshes
     * get new colours through fadeColor, premultiplied when the pipeline is the stock
     * premultiplied one or a premultiplied blend pipeline.
     */
    fun faded(alpha: Float): Mesh {
      fadedMesh?.let { if (fadedAlpha == alpha) return it }
      val out = if (backdrop != null) {
        Mesh(pipeline, textureSetup, pose, verts, colors, bounds, keep, scissor, lightmap, backdrop.faded(alpha))
      } else {
        val premul = pipeline === class_10799.field_59968 || BlendPipelines.premultiplied(pipeline)
        Mesh(
          pipeline, textureSetup, pose, verts,
          IntArray(colors.size) { ColorMath.fadeColor(colors[it], alpha, premul) },
          bounds, keep, scissor, lightmap,
        )
      }
      fadedMesh = out
      fadedAlpha = alpha
      return out
    }

    /** A copy with its own colour array, so rewriting colours leaves this mesh untouched. */
    fun detached(): Mesh =
      Mesh(pipeline, textureSetup, pose, verts, colors.copyOf(), bounds, keep, scissor, lightmap, backdrop)

    /**
     * Only kept meshes have a key. coalesce merges meshes only within one key's bucket.
     */
    fun mergeKey(): Any? = if (keep) MergeKey(pipeline, textureSetup, pose, scissor, lightmap) else null

    /**
     * The pose is not compared: each mesh writes its vertices through its own pose in
     * method_70917. Glass never joins a run.
     */
    fun runsWith(o: Mesh): Boolean =
      pipeline === o.pipeline && keep == o.keep && lightmap == o.lightmap && backdrop == null &&
        o.backdrop == null && textureSetup == o.textureSetup && scissor == o.scissor

    /**
     * An uploaded mesh writes four zero vertices to reserve its slots. Otherwise it writes every
     * vertex. On the second and later writes of a kept mesh, it records this mesh's block for
     * KeptMeshes. That happens only when the builder shows exactly this mesh's vertices were added
     * and no elements are pending.
     */
    override fun method_70917(consumer: class_4588) {
      KeptMeshes.submitted = true
      if (gpu != null) {
        // Already uploaded: only the vertex slots are reserved.
        repeat(4) { vertex(consumer, 0f, 0f, 0f, 0f, 0) }
        return
      }
      val b = consumer as? BufferBuilderAccessor
      val before = b?.`polycompose$getVertices`() ?: 0
      for (i in colors.indices) {
        val o = i * 4
        vertex(consumer, verts[o], verts[o + 1], verts[o + 2], verts[o + 3], colors[i])
      }
      val again = drawn
      drawn = true
      if (keep && again && b != null && b.`polycompose$getVertices`() - before == colors.size &&
        b.`polycompose$getElementsToFill`() == 0
      ) {
        // Treats the vertex pointer plus one vertex size as the end of the written data, and steps
        // back len bytes. Example: 4 vertices of 20 bytes give len 80 and a start 60 bytes before
        // the pointer.
        val size = b.`polycompose$getVertexSize`()
        val len = colors.size * size
        val ptr = b.`polycompose$getVertexPointer`() + size - len
        KeptMeshes.capture(this, ptr, len)
      }
    }

    private fun vertex(consumer: class_4588, x: Float, y: Float, u: Float, v: Float, color: Int) {
      val c = consumer.method_70815(pose, x, y).method_22913(u, v).method_39415(color)
      if (lightmap) c.method_60803(15728880)
    }

    /**
     * An uploaded mesh draws with KeptMeshes' pipeline derived from its own, which is looked up
     * once and cached.
     */
    override fun comp_4055(): RenderPipeline =
      if (gpu != null) keptPipeline ?: KeptMeshes.pipeline(pipeline).also { keptPipeline = it }
      else pipeline

    override fun comp_4056(): class_11231 = textureSetup
    override fun comp_4069(): class_8030? = scissor
    override fun comp_4274(): class_8030 = bounds

    companion object {
      /**
       * Concatenates vertices and colours, and the bounds become the union. Pipeline, texture,
       * pose, scissor and lightmap come from the first mesh and apply to every vertex, so the list
       * must share one merge key and must not be empty. The result is always kept.
       */
      fun merge(list: List<Mesh>): Mesh {
        val first = list[0]
        var n = 0
        for (m in list) n += m.colors.size
        val verts = FloatArray(n * 4)
        val colors = IntArray(n)
        var o = 0
        var l = Int.MAX_VALUE
        var t = Int.MAX_VALUE
        var r = Int.MIN_VALUE
        var b = Int.MIN_VALUE
        for (m in list) {
          System.arraycopy(m.verts, 0, verts, o * 4, m.colors.size * 4)
          System.arraycopy(m.colors, 0, colors, o, m.colors.size)
          o += m.colors.size
          l = min(l, m.bounds.method_49620())
          t = min(t, m.bounds.method_49618())
          r = max(r, m.bounds.method_49621())
          b = max(b, m.bounds.method_49619())
        }
        return Mesh(
          first.pipeline, first.textureSetup, first.pose, verts, colors,
          class_8030(l, t, r - l, b - t), true, first.scissor, first.lightmap,
        )
      }
    }
  }

  class MeshOp(val mesh: Mesh) : (class_332) -> Unit {
    override fun invoke(g: class_332) {
      // Glass meshes call LiquidGlass.submit before being submitted.
      if (mesh.glass) LiquidGlass.submit()
      RenderCounters.batch(mesh.vertexCount)
      g.field_59826.method_70919(mesh)
    }
  }

  /** Several compatible meshes submitted as one GUI element. */
  class MeshRun(
    @JvmField val meshes: Array<Mesh>,
    private val bounds: class_8030,
  ) : (class_332) -> Unit, class_11244 {
    // Submitted whole only when every mesh is uploaded, or none is; otherwise mesh by mesh.
    override fun invoke(g: class_332) {
      val ms = meshes
      // Compares each mesh's upload state with the first; a single difference sends the run mesh
      // by mesh.
      val captured = ms[0].gpu != null
      var uniform = true
      for (i in 1..<ms.size) if ((ms[i].gpu != null) != captured) {
        uniform = false; break
      }
      if (uniform) {
        for (m in ms) RenderCounters.batch(m.vertexCount)
        g.field_59826.method_70919(this)
        return
      }
      for (m in ms) {
        RenderCounters.batch(m.vertexCount)
        g.field_59826.method_70919(m)
      }
    }

    /**
     * Writes every mesh in order through the one consumer, each with its own pose.
     */
    override fun method_70917(consumer: class_4588) {
      for (m in meshes) m.method_70917(consumer)
    }

    /**
     * Pipeline, textures and scissor come from the first mesh; runsWith ensures all meshes agree
     * on them.
     */
    override fun comp_4055(): RenderPipeline = meshes[0].comp_4055()
    override fun comp_4056(): class_11231 = meshes[0].comp_4056()
    override fun comp_4069(): class_8030? = meshes[0].comp_4069()
    override fun comp_4274(): class_8030 = bounds
  }

  /**
   * Shared scratch state for runs, cleared before and after each use. Each group is a linked chain
   * of mesh indices: first, last and next hold the links, count holds the length, and box holds
   * four ints (left, top, right, bottom). A group with a non-null op is a barrier or a fixed
   * group, never a run.
   */
  private object Runs {
    // How many groups back a mesh may look for a run to join.
    const val WINDOW = 48

    val meshes = ArrayList<Mesh>()
    // The op a mesh came from, so a run of one can reuse it.
    val sources = ArrayList<((class_332) -> Unit)?>()
    /**
     * Grows by doubling in append, because there is one slot per placed mesh.
     */
    var next = IntArray(64)
    val groupOps = ArrayList<((class_332) -> Unit)?>()
    var first = IntArray(32)
    var last = IntArray(32)
    var count = IntArray(32)
    var box = IntArray(128)

    val groups: Int get() = groupOps.size

    fun clear() {
      meshes.clear()
      sources.clear()
      groupOps.clear()
    }

    /**
     * The box of a new group is not reset. A barrier's box is never set, but the floor keeps
     * searches from reaching it.
     */
    private fun newGroup(op: ((class_332) -> Unit)?): Int {
      val g = groupOps.size
      if (g == first.size) {
        first = first.copyOf(g * 2)
        last = last.copyOf(g * 2)
        count = count.copyOf(g * 2)
        box = box.copyOf(g * 8)
      }
      groupOps += op
      first[g] = -1; last[g] = -1; count[g] = 0
      return g
    }

    private fun setBox(g: Int, r: class_8030) {
      val o = g * 4
      box[o] = r.method_49620(); box[o + 1] = r.method_49618()
      box[o + 2] = r.method_49621(); box[o + 3] = r.method_49619()
    }

    private fun unionBox(g: Int, r: class_8030) {
      val o = g * 4
      box[o] = min(box[o], r.method_49620())
      box[o + 1] = min(box[o + 1], r.method_49618())
      box[o + 2] = max(box[o + 2], r.method_49621())
      box[o + 3] = max(box[o + 3], r.method_49619())
    }

    /**
     * Edges that only touch do not overlap.
     */
    private fun overlaps(g: Int, r: class_8030) =
      box[g * 4] < r.method_49621() && r.method_49620() < box[g * 4 + 2]
        && box[g * 4 + 1] < r.method_49619() && r.method_49618() < box[g * 4 + 3]

    /**
     * Links the mesh at the end of the group's chain, so a run keeps the order its meshes were
     * placed in.
     */
    private fun append(g: Int, mesh: Mesh, source: ((class_332) -> Unit)?) {
      val m = meshes.size
      if (m == next.size) next = next.copyOf(m * 2)
      meshes += mesh
      sources += source
      next[m] = -1
      if (last[g] < 0) first[g] = m else next[last[g]] = m
      last[g] = m
      count[g]++
    }

    /** A group holding only [op]; nothing merges into it. */
    fun barrier(op: (class_332) -> Unit) {
      newGroup(op)
    }

    /** A group replayed as [op] whose box covers all of [meshes]. */
    fun fixed(op: (class_332) -> Unit, meshes: List<Mesh>) {
      // The group is not joinable, but its box still stops later meshes from merging past it.
      val g = newGroup(op)
      setBox(g, meshes[0].comp_4274())
      for (k in 1..<meshes.size) unionBox(g, meshes[k].comp_4274())
    }

    /**
     * Adds [mesh] to the newest compatible run within [WINDOW] groups, or opens a new one. The
     * search stops at [floor] and at the first group [mesh] overlaps. Returns true when it merged.
     */
    fun place(mesh: Mesh, source: ((class_332) -> Unit)?, floor: Int): Boolean {
      val b = mesh.comp_4274()
      val stop = max(floor, groupOps.size - WINDOW)
      var g = groupOps.size - 1
      while (g >= stop) {
        if (groupOps[g] == null && meshes[first[g]].runsWith(mesh)) {
          append(g, mesh, source)
          unionBox(g, b)
          return true
        }
        if (overlaps(g, b)) break
        g--
      }
      val n = newGroup(null)
      append(n, mesh, source)
      setBox(n, b)
      return false
    }

    /**
     * A group of one reuses its source op when there is one, and otherwise wraps its mesh in a new
     * MeshOp. Larger groups become a MeshRun over their recorded box.
     */
    fun build(): List<(class_332) -> Unit> {
      val n = groupOps.size
      val out = ArrayList<(class_332) -> Unit>(n)
      for (g in 0..<n) {
        val op = groupOps[g]
        if (op != null) {
          out += op
        } else {
          val c = count[g]
          if (c == 1) {
            val e = first[g]
            out += sources[e] ?: MeshOp(meshes[e])
          } else {
            var e = first[g]
            val run = Array(c) {
              val m = meshes[e]
              e = next[e]
              m
            }
            val o = g * 4
            out += MeshRun(
              run,
              class_8030(box[o], box[o + 1], box[o + 2] - box[o], box[o + 3] - box[o + 1]),
            )
          }
        }
      }
      return out
    }
  }

  companion object {
    /**
     * Merges compatible meshes of [ops] into runs, keeping draw order where bounds overlap. With
     * [text], baked and live text meshes take part as well. Returns [ops] itself when nothing merged.
     */
    internal fun runs(ops: List<(class_332) -> Unit>, text: Boolean): List<(class_332) -> Unit> {
      // Fewer than two ops cannot merge.
      if (ops.size < 2) return ops
      Runs.clear()
      try {
        var merged = false
        // No merge reaches back past a barrier.
        var floor = 0
        for (op in ops) {
          if (op is MeshOp && !op.mesh.glass) {
            if (Runs.place(op.mesh, op, floor)) merged = true
            continue
          }
          if (text && op is BakedTextOp) {
            val meshes = op.meshes
            if (meshes != null && meshes.none { it.closed }) {
              // A baked text op with one mesh can stand for that mesh when it ends up alone. With
              // several meshes, each lone mesh gets its own MeshOp.
              val source: ((class_332) -> Unit)? = if (meshes.size == 1) op else null
              for (k in meshes.indices) if (Runs.place(meshes[k], source, floor)) merged = true
              continue
            }
          }
          if (text && op is LiveTextOp) {
            val meshes = op.meshes
            if (meshes != null && meshes.isNotEmpty() && meshes.none { it.closed }) {
              Runs.fixed(op, meshes)
              continue
            }
          }
          // Every other op, including glass, live ops and unbaked text, ends all merging up to
          // this point.
          Runs.barrier(op)
          floor = Runs.groups
        }
        return if (merged) Runs.build() else ops
      } finally {
        Runs.clear()
      }
    }

    /**
     * Merges baked meshes across [ops] into buckets by merge key, as long as no bucket between
     * them overlaps. Live text ops keep their own slot; any other op flushes the buckets.
     */
    fun coalesce(ops: List<(class_332) -> Unit>): List<(class_332) -> Unit> {
      val out = ArrayList<(class_332) -> Unit>()
      val buckets = ArrayList<ArrayList<Mesh>?>()
      val fixed = ArrayList<LiveTextOp?>()
      val latest = HashMap<Any, Int>()
      val grid = OverlapGrid()

      // Writes out the pending buckets in order. Live text slots appear as their op, single meshes
      // as-is, and larger buckets as one merged mesh. Then all bucket state is reset.
      fun emit() {
        for (i in buckets.indices) {
          out += fixed[i] ?: run {
            val bucket = buckets[i]!!
            MeshOp(if (bucket.size == 1) bucket[0] else Mesh.merge(bucket))
          }
        }
        buckets.clear(); fixed.clear(); latest.clear(); grid.clear()
      }

      fun place(m: Mesh) {
        val mb = m.comp_4274()
        val key = m.mergeKey()
        // A mesh joins the newest bucket for its key only when grid.highest, for its box, reports
        // no bucket index above that bucket. Otherwise it opens a new bucket and becomes the
        // newest for its key.
        val target = if (key == null) -1 else latest[key] ?: -1
        if (target >= 0 && target >= grid.highest(mb, target)) {
          buckets[target]!!.add(m); grid.add(mb, target); return
        }
        val index = buckets.size
        buckets.add(arrayListOf(m))
        fixed.add(null)
        if (key != null) latest[key] = index
        grid.add(mb, index)
      }

      for (op in ops) {
        // Live text keeps its own slot so it can recolour itself. Its meshes still enter the grid,
        // so later meshes will not merge past them.
        if (op is LiveTextOp) {
          val live = op.meshes
          if (live != null && live.isNotEmpty() && live.none { it.closed }) {
            val index = buckets.size
            buckets.add(null); fixed.add(op)
            for (k in live.indices) grid.add(live[k].comp_4274(), index)
            continue
          }
        }
        if (op is MeshOp) {
          place(op.mesh)
          continue
        }
        // An op that is neither a mesh nor baked text with open textures flushes the buckets
        // before it, so draw order around it is kept.
        val meshes = (op as? BakedTextOp)?.meshes?.takeIf { it.all { m -> !m.closed } }
        if (meshes == null) {
          emit()
          out += op
        } else for (k in meshes.indices) place(meshes[k])
      }
      emit()
      return out
    }
  }
}
