package org.melmevik.compose.minecraft.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.scene.ComposeScene

import java.util.HashMap
import java.util.HashSet

import kotlin.math.abs
import java.lang.Math.rint

import net.minecraft.class_11905
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_310
import net.minecraft.class_312
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_5244

import org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN
import org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER
import org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE
import org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER
import org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT
import org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT
import org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT
import org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT
import org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE
import org.lwjgl.glfw.GLFW.GLFW_KEY_TAB
import org.lwjgl.glfw.GLFW.GLFW_KEY_UP
import org.lwjgl.glfw.GLFW.GLFW_MOD_ALT
import org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL
import org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT
import org.lwjgl.glfw.GLFW.GLFW_MOD_SUPER

import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.effect.PolyGlassLight
import org.melmevik.compose.host.BackStack
import org.melmevik.compose.host.ComposeOptions
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.host.HostErrors
import org.melmevik.compose.host.LocalComposeOptions
import org.melmevik.compose.host.LocalUiOversample
import org.melmevik.compose.host.SceneKind
import org.melmevik.compose.minecraft.compat.controlify.ControllerBridge
import org.melmevik.compose.minecraft.compat.controlify.FieldPreview
import org.melmevik.compose.minecraft.compat.controlify.KeyboardPreview
import org.melmevik.compose.minecraft.compat.controlify.SceneFocus
import org.melmevik.compose.minecraft.compat.controlify.SceneSemantics
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.platform.HostUriHandler
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.platform.OperatingSystem
import org.melmevik.compose.minecraft.platform.RenderThread
import org.melmevik.compose.minecraft.platform.SystemClipboard
import org.melmevik.compose.minecraft.platform.SystemClipboardManager
import org.melmevik.compose.minecraft.profile.ProfilerControl
import org.melmevik.compose.minecraft.profile.ProfilerHooks
import org.melmevik.compose.minecraft.profile.ProfilerKeybind
import org.melmevik.compose.minecraft.render.blaze.Recording
import org.melmevik.compose.minecraft.render.blaze.UiBlur
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileHost
import org.melmevik.compose.profile.ProfilePhase
import org.melmevik.compose.render.RenderContext
import org.melmevik.compose.state.LocalTickActivity
import org.melmevik.compose.state.TickActivity

/**
 * Base class for Compose-rendered Minecraft screens.
 *
 * Subclasses implement [compose]; this class hosts the composition in a scene and wires it into
 * Minecraft's screen lifecycle, input handling and rendering.
 */
public abstract class ComposeScreen(
    /** Controls whether the Compose UI repaints every frame or only when invalidated. */
    protected val renderMode: RenderMode = RenderMode.ON_DEMAND,
    protected val options: ComposeOptions = ComposeOptions.Default,
) : class_437(class_5244.field_39003) {
    public enum class RenderMode {
        /** Repaint the Compose UI every frame. Use only when the UI is continuously changing. */
        CONTINUOUS,
        /** Repaint only on invalidation. Prefer this for mostly static interfaces. */
        ON_DEMAND,
    }

    @Composable
    public abstract fun compose()

    /**
     * Host decoration wrapping [compose].
     *
     * The default hands the content to [ComposeOptions.Decorate]; override to replace it.
     */
    @Composable
    protected open fun decorate(content: @Composable () -> Unit) {
        options.Decorate(this, content)
    }

    private var sceneHandle: SceneHandle? = null
    private val frames = SceneFrames { sceneDirty = true }
    private val uiOversample = mutableFloatStateOf(1f)
    /**
     * Reports activity only while the screen is showing.
     */
    private val tickActivity = TickActivity { showing }

    /** Context of the current scene, created right after the scene and closed together with it. */
    private var sceneContextOrNull: SceneContext? = null

    /**
     * Null while poisoned or busy, even when a handle exists.
     */
    private fun liveScene(): ComposeScene? = if (scenePoisoned || sceneBusy) null else sceneHandle?.scene

    /** Runs [block] on the live scene; a failure poisons the scene and yields null. */
    private inline fun <T> withScene(block: (ComposeScene) -> T): T? {
        val scene = liveScene() ?: return null
        // While set, liveScene returns null, so a withScene call nested inside the block gets null
        // instead of re-entering the same scene.
        sceneBusy = true
        return try {
            // Anything the handle rethrows after the block is caught below and poisons the scene
            // exactly like a failure thrown by the block.
            block(scene).also { sceneHandle?.rethrow() }
        } catch (t: Throwable) {
            poisonScene(t)
            null
        } finally {
            // Cleared in finally so a failed block does not leave every later scene call returning
            // null.
            sceneBusy = false
        }
    }

    private inline fun sendKeyEventSafely(build: () -> KeyEvent): Boolean {
        val event = try {
            build()
        } catch (t: Throwable) {
            ComposeSupport.recordSceneFailure(t)
            reportUnavailableAndClose()
            return false
        }
        // A failure to build the event closes the screen instead of poisoning the scene.
        return withScene { it.sendKeyEvent(event) } ?: false
    }

    private fun poisonScene(cause: Throwable) {
        // Only the first failure is logged; later ones are ignored until the scene is rebuilt.
        if (scenePoisoned) return
        scenePoisoned = true
        sceneDirty = true
        HostErrors.error(
            "Compose scene for ${javaClass.simpleName} failed and has been discarded; it will be rebuilt on the next frame.",
            cause,
            LOGGER,
        )
    }

    private var showing = false
    private var scenePoisoned = false
    private var sceneRebuilds = 0
    private var sceneBusy = false

    /** Whether [compose] has been set as the content of the current scene. */
    private var contentSet = false

    /**
     * The [FocusManager] published from inside the composition (see [setContentOn]).
     * Used to move keyboard focus between focusables for controller navigation.
     */
    private var controllerFocus: FocusManager? = null

    /** Semantics tracking for controller support, or null when the bridge does not track them. */
    private var controllerSemantics: SceneSemantics? = null

    /**
     * Set from the callbacks given to SceneFrames and SceneHandle as well as from the render path.
     */
    @Volatile
    private var sceneDirty = true

    /** True once controller navigation drove focus; drawn as a ring around the focused element. */
    private var controllerFocusVisible = false

    /** Forces a frame on the first render after opening, so the screen never draws blank. */
    private var awaitingFirstFrame = false

    private var lastPointer = Offset.Zero
    private var hasLastPointer = false
    private var pointerInside = false
    private var lastSceneW = -1
    private var lastSceneH = -1
    private var lastFbWidth = -1
    private var lastFbHeight = -1

    /** Frames left to force a repaint after the window or framebuffer size changed. */
    private var settleFrames = 0

    /** Cached result of [surfaceScale]; reset when the sizes change. */
    private var cachedSurfaceScale = -1f

    /** Whether the last frame was painted with a backdrop, to force a frame when that changes. */
    private var paintedWithBackdrop = false

    protected open fun onSceneRebuilding() {}

    private fun ensureScene(): ComposeScene? {
        // Closing the poisoned scene also clears scenePoisoned and the handle, so the code below
        // builds a fresh one.
        if (scenePoisoned) closeSceneQuietly()
        sceneHandle?.let { return it.scene }
        if (!ComposeSupport.isAvailable()) return null
        val created = try {
            createScene()
        } catch (t: Throwable) {
            ComposeSupport.recordSceneFailure(t)
            return null
        }
        sceneHandle = created
        scenePoisoned = false
        // A new scene has no content yet; bindContent sets it again because of this flag.
        contentSet = false
        return created.scene
    }

    private fun closeSceneQuietly() {
        val handle = sceneHandle ?: return
        val sceneContext = sceneContextOrNull
        // Every field is cleared before anything is closed, so code reached during close sees no
        // scene. The context is closed before the handle.
        sceneHandle = null
        sceneContextOrNull = null
        controllerFocus = null
        controllerSemantics = null
        contentSet = false
        scenePoisoned = false
        sceneContext?.close()
        handle.close()
    }

    private fun syncSceneMetrics(): Boolean {
        val w = McWindow.windowWidth()
        val h = McWindow.windowHeight()
        // A zero or negative window size leaves both the scene and the recorded sizes untouched.
        if (w <= 0 || h <= 0) return false

        // No live scene returns false before anything is recorded, so the same change is seen
        // again on the next call.
        withScene {
            sceneHandle?.resize(w, h, scaledDensity())
        } ?: return false
        sceneContextOrNull?.updateContainerSize(w, h, scaledDensity())

        val changed = w != lastSceneW || h != lastSceneH
        // The framebuffer can change size without the window changing.
        val fbW = McWindow.viewportWidth()
        val fbH = McWindow.viewportHeight()
        if (changed || fbW != lastFbWidth || fbH != lastFbHeight) {
            // The cache is dropped before surfaceScale is read, so the new oversample uses the new
            // sizes.
            cachedSurfaceScale = -1f
            uiOversample.floatValue = surfaceScale()
            // Example: a change sets 4 and the line below immediately brings it to 3, so this call
            // and the next three each force a repaint.
            settleFrames = SETTLE_FRAMES
            sceneDirty = true
        }
        if (settleFrames > 0) { settleFrames--; sceneDirty = true }
        lastSceneW = w
        lastSceneH = h
        lastFbWidth = fbW
        lastFbHeight = fbH
        return changed
    }

    /**
     * Ratio of the framebuffer width to the Minecraft window width — how many framebuffer pixels
     * Compose draws for each unit of the scene.
     */
    private fun surfaceScale(): Float {
        // -1 marks an empty cache; a computed scale is always at least 0.01, so it never collides.
        cachedSurfaceScale.takeIf { it > 0f }?.let { return it }
        val screenW = McWindow.windowWidth()
        // Example: a framebuffer 2560 wide over a window 1280 wide gives 2.0.
        val scale = if (screenW <= 0) {
            // No window width to measure against yet; fall back to the pixel ratio.
            positiveOrOne(McWindow.pixelRatio())
        } else {
            (McWindow.viewportWidth().toFloat() / screenW).coerceAtLeast(0.01f)
        }
        cachedSurfaceScale = scale
        return scale
    }

    private val recording = Recording()

    /** Stored once so drawing does not create a new function every frame. */
    private val paintFrame: (RenderContext) -> Unit = ::paint

    private var wasFocused = true

    private val wheel = SceneWheel(options, SceneKind.Screen)
    private val wheelPointer: () -> Offset = ::pointerPosition

    private var lastPreciseScrollNanos = 0L

    private var tapReady = false
    private var tapClean = false
    private val heldAtOpen = HashSet<Int>()
    private val heldButtons = HashSet<Int>()
    private var mouseHeldAtOpen = 0
    private val consumedKeys = HashSet<Int>()
    /** Keys sent as pressed, with the shortcut used, so they can be released when input is dropped. */
    private val sentKeys = HashMap<Int, Int>()

    /** Keys that navigate the Compose UI and so report that the keyboard is in use. */
    private val navigationKeys = intArrayOf(
        GLFW_KEY_TAB,
        GLFW_KEY_UP, GLFW_KEY_DOWN, GLFW_KEY_LEFT, GLFW_KEY_RIGHT,
        GLFW_KEY_SPACE, GLFW_KEY_ENTER, GLFW_KEY_KP_ENTER,
    )

    /** Mouse buttons this screen has handled, so their releases stay with their presses. */
    private val consumedButtons = HashSet<Int>()

    protected open fun getDrawsControllerFocusRing(): Boolean = true

    protected val client: class_310 get() = class_310.method_1551()

    override fun method_25426() {
        // Checked before ensureScene, which may create a scene.
        val hadScene = sceneHandle != null
        if (ensureScene() == null) {
            reportUnavailableAndClose()
            return
        }
        // A retained scene is already up to date; only a new one needs a forced frame.
        if (!hadScene) sceneDirty = true

        awaitingFirstFrame = true
        // Forget the pointer so the first frame sends a fresh Move.
        hasLastPointer = false
        pointerInside = false
        // Sizes the scene before content is bound; the resets below still let the first render see
        // a size change and invalidate positions.
        syncSceneMetrics()
        // Make the next metrics sync count as a size change.
        lastSceneW = -1
        lastSceneH = -1
        lastFbWidth = -1
        lastFbHeight = -1
        cachedSurfaceScale = -1f
        uiOversample.floatValue = surfaceScale()
        // Without content the screen is closed and a message shown instead.
        if (!bindContent()) { closeWithMessage(options.messages.getFailedToStart()); return }

        // Keys and buttons already down when the screen opens do not count toward a modifier tap.
        if (!showing) {
            // Skipped when init runs again while already showing, so the snapshot taken at the
            // first open survives.
            tapClean = false
            heldAtOpen.clear()
            heldAtOpen.addAll(heldKeysNow())
            heldButtons.clear()
            mouseHeldAtOpen = mouseButtonsDownNow()
        }
        showing = true
        sceneContextOrNull?.sync()
    }

    /** Builds the scene handle for this screen together with its context and semantics tracking. */
    private fun createScene(): SceneHandle {
        val sceneContext = SceneContext({ showing }, ::scaledDensity)
        // Screens tracked by the controller bridge get their semantics wrapped around the context.
        val semantics = if (ControllerBridge.tracksSemantics) SceneSemantics() else null
        val platformContext = semantics?.wrap(sceneContext) ?: sceneContext
        val scene = SceneHandle.create(platformContext, options, frames.onInvalidation) { sceneDirty = true }
        // Stored only once SceneHandle.create has returned a handle.
        sceneContextOrNull = sceneContext
        controllerSemantics = semantics
        if (!HostCallbacks.isDisabled(options)) {
            try {
                options.onSceneCreated(this, SceneKind.Screen)
            } catch (t: Throwable) {
                // A failing host callback is reported, and the new scene is still used.
                HostCallbacks.failed(options, "ComposeOptions.onSceneCreated", t)
            }
        }
        return scene
    }

    private fun bindContent(): Boolean {
        if (contentSet) return true
        // A null result (no live scene, or setContent failed and poisoned it) leaves contentSet
        // false so a later call retries.
        withScene { setContentOn(it) } ?: return false
        contentSet = true
        return true
    }

    /**
     * Starts [compose] on [scene], inside the host's composition locals and [decorate].
     *
     * Also publishes the composition's focus manager for controller navigation.
     */
    private fun setContentOn(scene: ComposeScene) {
        scene.setContent {
            CompositionLocalProvider(
                LocalClipboardManager provides SystemClipboardManager,
                LocalClipboard provides SystemClipboard,
                LocalUriHandler provides HostUriHandler,
                LocalUiOversample provides uiOversample.floatValue,
                *wheel.provided(),
                LocalComposeOptions provides options,
                LocalTickActivity provides tickActivity,
            ) {
                val manager = LocalFocusManager.current
                // SideEffect runs after each successful composition, so controllerFocus always
                // holds the manager of the latest one.
                SideEffect { controllerFocus = manager }
                decorate { compose() }
            }
        }
    }

    private fun reportUnavailableAndClose() {
        val reason = ComposeSupport.unavailableReason(options.messages) ?: options.messages.getFailedToStart()
        LOGGER.error("Refusing to open ${javaClass.simpleName}: {}", reason)
        closeWithMessage(reason)
    }

    /**
     * Closes this screen, if it is still displayed, and shows [reason] as a message instead.
     *
     * Runs through [RenderThread] so it lands outside whatever callback triggered it.
     */
    private fun closeWithMessage(reason: String) {
        RenderThread.execute {
            // Checked when the task runs: the screen is closed only if it is still current, while
            // the message is shown either way.
            if (McScreens.current() === this) McScreens.close()
            McScreens.showMessage(reason)
        }
    }

    public override fun method_25410(width: Int, height: Int) {
        // Take the new size and bring the scene's metrics along.
        field_22789 = width
        field_22790 = height
        // Only metrics follow the new size; the scene and content stay as they are.
        syncSceneMetrics()
    }

    public override fun method_25421(): Boolean = false

    public override fun method_25420(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) {
        // Menu screens without a world draw the panorama themselves.
        val drawsPanorama = client.field_1687 == null && drawsPanorama()
        // Drawn first so the blur extraction and underlay land on top of it.
        if (drawsPanorama) method_57728(ctx, tickDelta)
        UiBlur.beginFrame()
        if (extractBeneathBlur(ctx)) ctx.method_71048()
        val alpha = blurAlpha()
        UiBlur.extract(ctx, alpha)
        // Without a blur, still request the backdrop when this screen or its recording uses it.
        if (alpha <= 0f && (wantsBackdrop() || recording.usesGameFrame)) UiBlur.request(ctx)
        getUnderlay()?.invoke(ctx)
    }

    /** Strength of the frosted backdrop blur — `0` (the default) disables it. */
    protected open fun blurAlpha(): Float = 0f

    /** Whether this screen draws the main-menu panorama when there is no world. */
    protected open fun drawsPanorama(): Boolean = true

    /**
     * Extra factor applied to the screen's density; a value above `1` makes the content larger.
     * Values that are not positive and finite count as `1`.
     */
    protected open fun densityScale(): Float = 1f

    /** The density the scene is laid out at, including this screen's own [densityScale]. */
    internal fun scaledDensity(): Float {
        val scale = densityScale()
        // Example: density 2 with densityScale 1.5 gives 3; a scale of 0, -1, NaN or infinity
        // gives 2.
        return sceneDensity() * if (scale > 0f && scale.isFinite()) scale else 1f
    }

    /** Whether the backdrop is requested even when [blurAlpha] is zero. */
    protected open fun wantsBackdrop(): Boolean = false

    /** Drawn between the backdrop blur and this screen's content, or null for nothing. */
    protected open fun getUnderlay(): ((class_332) -> Unit)? = null

    /** Whether vanilla's background blur is applied beneath this screen. */
    protected open fun extractBeneathBlur(ctx: class_332): Boolean = false

    /**
     * Whether this screen keeps its scene while it is not displayed.
     *
     * Defaults to disposing, matching Minecraft's recreate-on-open lifecycle.
     */
    protected open fun getRetainsScene(): Boolean = false

    private fun disposeScene() {
        sceneDirty = true
        closeSceneQuietly()
    }

    private fun releaseScene() {
        // A poisoned scene is never retained; it is disposed so the next open builds a new one.
        if (getRetainsScene() && sceneHandle != null && !scenePoisoned) {
            // A retained scene is repainted when it is shown again.
            sceneDirty = true
            return
        }
        disposeScene()
    }

    /** Disposes a retained scene, unless the screen is showing again by then. */
    fun disposeRetainedScene() {
        RenderThread.execute {
            // Checked when the task runs, so a screen reopened in the meantime keeps its scene.
            if (!showing) disposeScene()
        }
    }

    public override fun method_25419() {
        ComposeSceneContextImpl.resetPointerIcon()
        // Only the current screen takes the normal close path.
        if (McScreens.current() === this) return super.method_25419()
        // Another screen already holds the display; only release this one's scene.
        releaseScene()
    }

    /**
     * Shows [overlay] over this screen rather than in its place.
     *
     * This screen keeps its scene while covered and watches for the overlay to go away.
     */
    internal fun showBehind(overlay: class_437) {
        if (!showing || McScreens.current() !== this) return
        // Displaying the overlay calls method_25432 on this screen; pendingCover makes that call
        // cover this screen instead of hiding it.
        pendingCover = overlay
        // The press that opened the overlay must not reach it.
        controllerPressGuard = true
        try {
            McScreens.display(overlay)
        } finally {
            // Cleared even when display throws, so a later removal is not mistaken for a cover.
            pendingCover = null
        }
        // If the display did not end on the overlay, the guard is dropped so no later press gets
        // swallowed.
        if (McScreens.current() === overlay) coverWith(overlay) else controllerPressGuard = false
    }

    /** Reports whether a controller press should be swallowed after [showBehind]; a release ends the guard. */
    internal fun swallowControllerPress(held: Boolean): Boolean {
        if (!controllerPressGuard) return false
        // Example: a held press returns true and is swallowed; the first release clears the guard
        // and returns false.
        if (!held) controllerPressGuard = false
        return held
    }

    /** Runs [open]; a screen it displays over this one covers it instead of replacing it. */
    internal fun openCovered(open: () -> Unit) {
        if (showing && McScreens.current() === this) {
            // While set, a method_25432 call made by the opener leaves this screen shown; this
            // method decides afterwards whether to cover.
            openingLink = true
            try {
                open()
            } finally {
                openingLink = false
            }
            val overlay = McScreens.current()
            // showing is checked again because the opener may have hidden this screen.
            if (overlay != null && overlay !== this && showing) coverWith(overlay)
            return
        }
        // Not showing or not current: the opener runs with no covering.
        open()
    }

    public override fun method_25432() {
        val cover = pendingCover
        if (cover != null && showing) {
            coverWith(cover)
        } else if (!openingLink || !showing) {
            uncover()
            hide()
        }
        super.method_25432()
    }

    private fun hide() {
        // Cleared first so the sync and the host callbacks below see the screen as hidden.
        showing = false
        sceneContextOrNull?.sync()
        ComposeSceneContextImpl.resetPointerIcon()
        wheel.stop()
        releaseHeldInput()
        consumedButtons.clear()
        pointerInside = false
        PolyGlassLight.reset()
        if (!HostCallbacks.isDisabled(options)) {
            try {
                options.onRemoved(this)
            } catch (t: Throwable) {
                HostCallbacks.failed(options, "ComposeOptions.onRemoved", t)
            }
        }
        // The scene is released last, after the host's onRemoved has run.
        releaseScene()
    }

    private fun coverWith(overlay: class_437) {
        coveredBy = overlay
        ComposeSceneContextImpl.resetPointerIcon()
        wheel.stop()
        releaseHeldInput()
        // One tick watcher per cover; uncover closes it.
        if (coverWatch == null) coverWatch = HostEvents.onClientTick { checkCover() }
    }

    /** The overlay being displayed by [showBehind], until the display call returns. */
    private var pendingCover: class_437? = null

    /** The screen displayed over this one, while it covers it. */
    private var coveredBy: class_437? = null
    private var coverWatch: AutoCloseable? = null

    /** Set while an overlay opened by [showBehind] may still see the press that opened it. */
    private var controllerPressGuard = false

    /** True while [openCovered] runs its opener. */
    private var openingLink = false

    /** Where the overlay's keyboard is docked, or null when there is none. */
    private var keyboardArea: Rect? = null

    /** The focused field the keyboard preview shows. */
    private var keyboardField: FieldPreview? = null

    private var keyboardPreview: KeyboardPreview? = null

    /** Docks the overlay's keyboard in [area]. */
    internal fun keyboardDocked(area: Rect) {
        keyboardArea = area
        sceneDirty = true
    }

    private fun syncKeyboardField() {
        if (coveredBy == null || keyboardArea == null) return
        val field = controllerSemantics?.focusedField()
        // Repaints only when the focused field actually changes.
        if (field == keyboardField) return
        keyboardField = field
        sceneDirty = true
    }

    private fun uncover() {
        coveredBy = null
        // Repaint to clear a docked keyboard.
        if (keyboardArea != null) sceneDirty = true
        keyboardArea = null
        keyboardField = null
        coverWatch?.close()
        coverWatch = null
    }

    private fun checkCover() {
        val overlay = coveredBy
        val current = McScreens.current()
        // Still covered by the same overlay; nothing to do.
        if (overlay != null && current === overlay) return
        uncover()
        // The overlay went away but another screen took over, so this one is hidden too.
        if (current !== this && showing) hide()
    }

    /** Whether the display currently shows this screen or the overlay covering it. */
    private fun isPresented(): Boolean {
        val current = McScreens.current() ?: return false
        // A covered screen still counts, so it keeps rendering behind its overlay.
        return current === this || current === coveredBy
    }

    public override fun method_25394(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) {
        if (!isPresented()) return
        if (scenePoisoned) {
            // A scene that keeps failing is rebuilt only a bounded number of times.
            if (sceneRebuilds >= MAX_SCENE_REBUILDS) {
                LOGGER.error("Compose scene for {} failed {} times without a good frame in between; closing it.", javaClass.simpleName, sceneRebuilds)
                closeSceneQuietly()
                closeWithMessage(options.messages.getRenderError())
                return
            }
            // paint resets sceneRebuilds once a frame draws, so only failures with no drawn frame
            // between them add up. Example: with a limit of 3, the fourth failure in a row closes
            // the screen.
            sceneRebuilds++
            onSceneRebuilding()
            val scene = ensureScene()
            if (scene == null || !bindContent()) {
                closeSceneQuietly()
                closeWithMessage(ComposeSupport.unavailableReason(options.messages) ?: options.messages.getRenderError())
                return
            }
            sceneDirty = true
            // The rebuilt scene has never seen the pointer, so the next frame sends a fresh Move.
            hasLastPointer = false
        }
        val metricsChanged = syncSceneMetrics()

        // A covered screen counts as unfocused, so pointer input stops reaching it while an
        // overlay is on top. testPointer stands in for window focus.
        val focused = (McWindow.isActive() || testPointer != null) && coveredBy == null
        // Releases are lost while unfocused, so everything held is released on focus loss.
        if (wasFocused && !focused) releaseHeldInput()
        wasFocused = focused

        if (focused) {
            val position = pointerPosition()
            // Skip Move when the pointer is exactly where it was last frame.
            val moved = !hasLastPointer || position != lastPointer
            if (moved) {
                lastPointer = position
                hasLastPointer = true
                withScene { it.sendPointerEvent(PointerEventType.Move, position) }
            }
            // The scene size may have changed under a stationary pointer.
            if (moved || !pointerInside) trackPointer(position)
        } else if (pointerInside) {
            pointerInside = false
            notifyPointer(null)
        }
        if (metricsChanged) withScene { it.invalidatePositionInWindow() }

        // Runs every frame so scroll inertia keeps moving without further input.
        withScene { scene -> wheel.frame(scene, scaledDensity(), wheelPointer) }

        tickActivity.resume()

        val profile = if (FrameProfiler.enabled) profileHost() else null
        val recomposer = sceneHandle?.recomposer
        // Only frames that are not forced ask SceneFrames whether the recomposer has work.
        val forced = metricsChanged || sceneDirty || awaitingFirstFrame || renderMode == RenderMode.CONTINUOUS
        withScene { scene ->
            if (recomposer != null && (forced || frames.hasWork(recomposer, scene)))
                frames.advance(recomposer, scene, System.nanoTime(), profile)
        }

        // Asked before the paint decision, so a host request repaints this same frame.
        if (notifyFrame()) sceneDirty = true

        // The scene failed this frame; nothing to paint.
        if (liveScene() == null) return

        syncKeyboardField()

        // Gaining or losing the backdrop changes the paint without dirtying the scene.
        val hasBackdrop = UiBlur.backdrop != null
        // Recorded here so only the frame where the backdrop appears or disappears is forced.
        if (hasBackdrop != paintedWithBackdrop) { paintedWithBackdrop = hasBackdrop; sceneDirty = true }

        val paint = sceneDirty || awaitingFirstFrame || renderMode == RenderMode.CONTINUOUS
        // Cleared before rendering; a failure while painting sets it again through poisonScene.
        sceneDirty = false
        awaitingFirstFrame = false
        if (profile == null) {
            recording.render(ctx, paint, paintFrame)
        } else {
            val caller = FrameProfiler.enter(profile)
            profile.begin(ProfilePhase.Record)
            try { recording.render(ctx, paint, paintFrame) } finally { profile.end(); FrameProfiler.exit(caller) }
        }

    }

    private var screenProfile: ProfileHost? = null

    private fun profileHost(): ProfileHost = screenProfile
        ?: FrameProfiler.host("screen/" + ProfilerHooks.simpleName(javaClass)).also { screenProfile = it }

    private fun trackPointer(position: Offset) {
        // Bounds are in window pixels from the last sync; the right and bottom edges are
        // exclusive. Example: width 1280 puts x = 1279.5 inside and x = 1280 outside.
        val inside = position.x >= 0 && position.y >= 0 &&
                position.x < lastSceneW && position.y < lastSceneH
        when {
            inside -> notifyPointer(position)
            // Exit and the leave notice are sent only on the frame the pointer leaves.
            pointerInside -> {
                notifyPointer(null)
                withScene { it.sendPointerEvent(PointerEventType.Exit, position) }
            }
        }
        pointerInside = inside
    }

    /** Reports the pointer position, or null when it left, to the glass light and the host. */
    private fun notifyPointer(position: Offset?) {
        if (position == null) PolyGlassLight.leave() else PolyGlassLight.moveTo(position)
        if (!HostCallbacks.isDisabled(options)) {
            try {
                options.onPointer(this, position)
            } catch (t: Throwable) {
                HostCallbacks.failed(options, "ComposeOptions.onPointer", t)
            }
        }
    }

    /** Tells the host a frame is being drawn; true when it asks for another one. */
    private fun notifyFrame(): Boolean {
        if (HostCallbacks.isDisabled(options)) return false
        return try {
            options.onFrame(this)
        } catch (t: Throwable) {
            HostCallbacks.failed(options, "ComposeOptions.onFrame", t); false
        }
    }

    /** Paints the scene into [Recording]; a failure poisons the scene instead of escaping. */
    private fun paint(ctx: RenderContext) {
        try {
            // The scene is drawn in framebuffer pixels.
            val scale = surfaceScale()
            // Scaling the renderer before the canvas is built makes scene coordinates land on
            // framebuffer pixels.
            if (scale != 1f) ctx.renderer.scale(scale, scale)
            val canvas = PolyCanvas(ctx.renderer)
            val drawn = withScene { frames.draw(it, canvas) }
            // A drawn frame resets the rebuild counter.
            if (drawn != null) sceneRebuilds = 0
            if (controllerFocusVisible && getDrawsControllerFocusRing()) drawFocusRing(canvas)
            drawKeyboardPreview(canvas)
        } catch (t: Throwable) {
            // Failures in the focus ring or keyboard preview poison the scene as well.
            poisonScene(t)
        }
    }

    private fun drawFocusRing(canvas: PolyCanvas) {
        val rect = withScene { it.focusManager.getFocusRect(false) } ?: return
        // One GUI unit wide, set out by one and a half units from the element's bounds.
        val unit = McWindow.guiScale().coerceAtLeast(1).toFloat()
        // Example: GUI scale 2 gives a stroke of 2, set out by 3 on every side, with a corner
        // radius of 6. Scales below 1 count as 1.
        val inset = unit * 1.5f
        val ring = Paint().apply {
            style = PaintingStyle.Stroke
            strokeWidth = unit
            color = Color.White.copy(alpha = 0.9f)
        }
        canvas.drawRoundRect(
            rect.left - inset, rect.top - inset,
            rect.right + inset, rect.bottom + inset,
            inset * 2f, inset * 2f,
            ring,
        )
    }

    /** Draws the docked keyboard preview for the focused field while this screen is covered. */
    private fun drawKeyboardPreview(canvas: PolyCanvas) {
        if (coveredBy == null) return
        val area = keyboardArea ?: return
        // The preview is created on first use and kept; 1f / guiUnitsPerScenePixel is scene pixels
        // per GUI unit.
        val field = keyboardField ?: return
        (keyboardPreview ?: KeyboardPreview().also { keyboardPreview = it })
            .draw(canvas, area, 1f / guiUnitsPerScenePixel, field)
    }

    /** Hides the controller focus ring. */
    private fun hideControllerFocus() {
        if (!controllerFocusVisible) return
        controllerFocusVisible = false
        sceneDirty = true
    }

    public override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        val button = event.method_74245()
        reportInputKind(keyboard = false)
        hideControllerFocus()
        // A click during a chord spoils the modifier tap.
        tapClean = false
        // Added before the host or screen can consume the press, so a consumed click still blocks
        // a clean tap.
        heldButtons.add(button)
        if (interceptMouse(button, pressed = true) || handleMouseClicked(button)) {
            // Remembered so the matching release is kept from the scene as well.
            consumedButtons.add(button)
            return true
        }
        sendMouseButtonEvent(PointerEventType.Press, button)
        return super.method_25402(event, doubleClick)
    }

    public override fun method_25406(event: class_11909): Boolean {
        val button = event.method_74245()
        // A release for a button this screen never saw pressed counts against the buttons held at
        // open. Example: opened with one button down, mouseHeldAtOpen is 1; its release drops it
        // to 0, so modifier taps can be clean again.
        if (!heldButtons.remove(button) && mouseHeldAtOpen > 0) mouseHeldAtOpen--
        val consumed = interceptMouse(button, pressed = false)
        // Removed unconditionally so the press/release pairing is cleared even when the host
        // consumes the release.
        val pressWasConsumed = consumedButtons.remove(button)
        if (!consumed && !pressWasConsumed) sendMouseButtonEvent(PointerEventType.Release, button)
        return super.method_25406(event)
    }

    public override fun method_25401(x: Double, y: Double, scrollX: Double, scrollY: Double): Boolean {
        tapClean = false
        sendScrollEvent(scrollX, scrollY)
        return super.method_25401(x, y, scrollX, scrollY)
    }

    /**
     * Intercept a mouse button press. Return `true` only when the screen consumed the click;
     * the default `false` passes it on to the scene.
     */
    protected open fun handleMouseClicked(button: Int): Boolean = false

    /** Releases held buttons, the pointer and held keys, so none stays down in the scene. */
    private fun releaseHeldInput() {
        releaseHeldButtons()
        if (hasLastPointer) {
            val lastPointer = lastPointer
            // Exit at the last known position ends hover before the pointer is forgotten.
            withScene { it.sendPointerEvent(PointerEventType.Exit, lastPointer) }
            hasLastPointer = false
        }
        releaseHeldKeys()
    }

    private fun releaseHeldKeys() {
        if (sentKeys.isEmpty()) return
        // Copied and cleared first because each release below removes its own entry from sentKeys.
        // Releases go out with no modifiers.
        val held = sentKeys.toList()
        sentKeys.clear()
        for ((bindingKey, shortcutKey) in held) sendKeyReleasedEvent(bindingKey, shortcutKey, 0)
    }

    private fun releaseHeldButtons() {
        withScene { it.cancelPointerInput() }
        // Dropped input ends any chord in progress, so it cannot complete a tap.
        tapClean = false
        heldButtons.clear()
        mouseHeldAtOpen = 0
        // Releasing a button that is not down is harmless, so all five are released.
        for (button in 0..4) {
            sendMouseButtonEvent(PointerEventType.Release, button)
        }
    }

    private fun sendMouseButtonEvent(type: PointerEventType, button: Int) {
        val pointerButton = when (button) {
            0 -> PointerButton.Primary
            1 -> PointerButton.Secondary
            2 -> PointerButton.Tertiary
            3 -> PointerButton.Back
            4 -> PointerButton.Forward
            else -> return
        }
        // A press stops scroll inertia.
        if (type == PointerEventType.Press) wheel.stop()
        withScene { scene ->
            scene.sendPointerEvent(type, pointerPosition(), button = pointerButton)
        }
    }

    private fun sendScrollEvent(offsetHorizontal: Double, offsetVertical: Double) {
        val now = System.nanoTime()
        // Precision is judged from the raw deltas rather than the offsets passed in.
        val rawX = RawScroll.x
        val rawY = RawScroll.y
        // Minecraft's discrete-scrolling option turns precise scrolling off.
        val wheelMode = client.field_1690.method_42439().method_41753()
        val mac = if (OperatingSystem.isMac) MacScrollEvent.readScroll() else null
        val precise = !wheelMode && isPreciseScroll(rawX, rawY, now, mac)
        // Shift turns vertical scrolling horizontal.
        val horizontal = isKeyDown(GLFW_KEY_LEFT_SHIFT) || isKeyDown(GLFW_KEY_RIGHT_SHIFT)
        val notchX = ScrollMath.notches(offsetHorizontal)
        val notchY = ScrollMath.notches(offsetVertical)
        val offset = Offset(
            ScrollMath.horizontal(horizontal, notchX, notchY),
            ScrollMath.vertical(horizontal, notchY),
        )
        val position = pointerPosition()
        // The wheel decides when the scroll is sent; the block runs the actual send.
        wheel.dispatch(position, offset, precise) {
            // Move to the event's position first so hover state is current when the scroll arrives.
            withScene { scene ->
                scene.sendPointerEvent(PointerEventType.Move, position)
                SceneWheel.send(scene, position, offset, precise)
            }
        }
    }

    /**
     * Whether a scroll comes from a precise device such as a trackpad.
     *
     * macOS reports it directly. Elsewhere a fractional delta marks it — on Linux unless both
     * deltas are whole steps of 1/120 — and the mark holds for [PRECISE_SCROLL_HOLD_NANOS].
     */
    private fun isPreciseScroll(offsetHorizontal: Double, offsetVertical: Double, now: Long, macP: Boolean?): Boolean {
        // The macOS answer is returned as is; the hold time only applies to fractional detection
        // elsewhere.
        if (macP != null) {
            if (macP) lastPreciseScrollNanos = now
            return macP
        }
        // Example on Linux: 0.5 is 60/120, a possible wheel step, so it leaves no mark; 0.004 is
        // 0.48/120 and marks precise. On other systems any fractional delta marks it.
        val possibleWheel = OperatingSystem.isLinux && isWheelStep(offsetHorizontal) && isWheelStep(offsetVertical)
        if ((offsetHorizontal % 1 != 0.0 || offsetVertical % 1 != 0.0) && !possibleWheel) {
            lastPreciseScrollNanos = now
        }
        // 0 means no precise sample yet; otherwise a mark keeps scrolling precise for 250 ms.
        return lastPreciseScrollNanos != 0L && now - lastPreciseScrollNanos < PRECISE_SCROLL_HOLD_NANOS
    }

    public override fun method_25400(event: class_11905): Boolean {
        val codepointStr = event.comp_4793()
        // Supplementary code points are rebuilt from the code point in sendCharacterEvent, so char
        // only matters for BMP ones.
        val char = if (Character.isBmpCodePoint(codepointStr)) Char(codepointStr) else Char.MIN_VALUE
        val modifiers = event.comp_4794()
        val processed = sendCharacterEvent(char, codepointStr, modifiers)
        return processed || super.method_25400(event)
    }

    fun Int.ctrlDown(): Boolean {
        return this and GLFW_MOD_CONTROL != 0
    }

    fun Int.shiftDown(): Boolean {
        return this and GLFW_MOD_SHIFT != 0
    }

    fun Int.altDown(): Boolean {
        return this and GLFW_MOD_ALT != 0
    }

    fun Int.superDown(): Boolean {
        return this and GLFW_MOD_SUPER != 0
    }

    protected open fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        return false
    }

    /**
     * Keys whose chord, pressed and released with nothing else, calls [handleModifierTapped];
     * null for none.
     */
    protected open val modifierTapKeys: Set<Int>? get() = null

    /** Called when the [modifierTapKeys] chord is tapped cleanly while the window is focused. */
    protected open fun handleModifierTapped() {}

    /** Whether [modifierTapKeys] is non-empty and made only of modifier keys. */
    protected val isModifierTapBind: Boolean
        get() {
            val keys = modifierTapKeys ?: return false
            return keys.isNotEmpty() && keys.all { MinecraftKeyboardAdapter.isModifier(it) }
        }

    /** Tracks raw key presses for the modifier-tap chord. */
    internal fun onRawKey(key: Int, pressed: Boolean) {
        if (!pressed) {
            // A release only drops the key from the opening snapshot; whether the tap fires is
            // decided in method_16803.
            heldAtOpen.remove(key)
            return
        }
        val keys = modifierTapKeys ?: return
        // Any other key pressed during the chord cancels the tap.
        if (key !in keys) {
            tapClean = false
            return
        }
        // Keys already down when the screen opened count as held, so a chord started before
        // opening is never clean.
        val held = RawKeys.held + heldAtOpen
        val cleanly = heldButtons.isEmpty() && mouseHeldAtOpen == 0
        // tapClean is decided when the first chord key goes down: it is true only if no other key
        // and no mouse button is held. Pressing the remaining chord keys leaves it as it is.
        if (keys.none { it != key && it in held }) tapClean = held.none { it != key } && cleanly
        // Ready only when the held keys plus this one are exactly the chord. Example: chord
        // {LEFT_SHIFT, LEFT_CONTROL}: shift down marks the tap clean, then control down makes held
        // + key equal the chord, so the tap is ready.
        tapReady = isModifierTapBind && cleanly && !getCapturingInput() && held + key == keys
    }

    public override fun method_25404(event: class_11908): Boolean {
        val bindingKey = event.comp_4795()
        val shortcutKey = bindingKey
        val modifiers = event.comp_4797()
        val processed = dispatchKeyPressed(bindingKey, shortcutKey, modifiers)
        return processed || super.method_25404(event)
    }

    public override fun method_16803(event: class_11908): Boolean {
        val bindingKey = event.comp_4795()
        val shortcutKey = bindingKey
        val modifiers = event.comp_4797()
        val tapKeys = modifierTapKeys
        if (tapReady && tapKeys != null && bindingKey in tapKeys) {
            // The tap fires when the last chord key goes up.
            if (tapKeys.none { it != bindingKey && it in RawKeys.held }) {
                tapReady = false
                // Focus is checked at release time, so a chord completed while the window is
                // unfocused does nothing.
                if (tapClean && isWindowFocused) {
                    handleModifierTapped()
                }
            }
        } else {
            // Releasing any key outside the chord cancels a pending tap.
            tapReady = false
        }
        // A release whose press was consumed is not sent to the scene.
        val sent = !consumedKeys.remove(bindingKey) && sendKeyReleasedEvent(bindingKey, shortcutKey, modifiers)
        return sent || super.method_16803(event)
    }

    private fun getCapturingInput(): Boolean {
        if (HostCallbacks.isDisabled(options)) return false
        return try {
            options.isCapturingInput()
        } catch (t: Throwable) {
            HostCallbacks.failed(options, "ComposeOptions.isCapturingInput", t)
            false
        }
    }

    /** Whether the host claims this mouse event before it reaches the scene. */
    private fun interceptMouse(code: Int, pressed: Boolean): Boolean {
        if (HostCallbacks.isDisabled(options)) return false
        return try {
            options.consumeMouse(this, code, pressed)
        } catch (t: Throwable) {
            HostCallbacks.failed(options, "ComposeOptions.consumeMouse", t); false
        }
    }

    private fun reportInputKind(keyboard: Boolean) {
        if (HostCallbacks.isDisabled(options)) return
        try {
            options.onInputKind(this, keyboard)
        } catch (t: Throwable) {
            HostCallbacks.failed(options, "ComposeOptions.onInputKind", t)
        }
    }

    private fun dispatchKeyPressed(bindingKey: Int, shortcutKey: Int, modifiers: Int): Boolean {
        if (bindingKey in navigationKeys) reportInputKind(keyboard = true)
        if (bindingKey == GLFW_KEY_ESCAPE) {
            // The host sees Escape first; a consumed Escape is remembered so its release is not
            // sent either.
            val consumeEscape = if (HostCallbacks.isDisabled(options)) false else try {
                options.consumeEscape(this)
            } catch (t: Throwable) {
                HostCallbacks.failed(options, "ComposeOptions.consumeEscape", t); false
            }
            if (consumeEscape) {
                consumedKeys.add(bindingKey)
                return true
            }
            // While input is captured, Escape goes to the scene and never closes the screen.
            if (getCapturingInput()) {
                sendKeyPressedEvent(bindingKey, shortcutKey, modifiers)
                return true
            }
            // Escape handled by the scene keeps the screen open.
            if (sendKeyPressedEvent(bindingKey, shortcutKey, modifiers)) return true
            // Otherwise close the top back-stack entry, or let the screen handle it.
            if (!BackStack.closeTop() && !handleKeyPressed(bindingKey, modifiers)) return false
            // Recorded so the release of an Escape the back stack or screen used is kept from the
            // scene.
            consumedKeys.add(bindingKey)
            return true
        }
        // For other keys the screen's handler runs before the scene.
        if (handleKeyPressed(bindingKey, modifiers)) {
            consumedKeys.add(bindingKey)
            return true
        }
        if (sendKeyPressedEvent(bindingKey, shortcutKey, modifiers)) return true

        // Don't swallow profiler keybind if any screen is capturing text input.
        if (!getCapturingInput() && ProfilerKeybind.matches(bindingKey)) {
            consumedKeys.add(bindingKey)
            ProfilerControl.toggleOverlay(); return true
        }

        return false
    }

    private fun sendKeyPressedEvent(bindingKey: Int, shortcutKey: Int, modifiers: Int): Boolean =
        sendKeyEvent(KeyEventType.KeyDown, java.awt.event.KeyEvent.KEY_PRESSED, Char.MIN_VALUE, bindingKey, shortcutKey, modifiers)

    private fun sendKeyReleasedEvent(bindingKey: Int, shortcutKey: Int, modifiers: Int): Boolean =
        sendKeyEvent(KeyEventType.KeyUp, java.awt.event.KeyEvent.KEY_RELEASED, java.awt.event.KeyEvent.CHAR_UNDEFINED, bindingKey, shortcutKey, modifiers)

    private fun sendKeyEvent(
        type: KeyEventType,
        awtId: Int,
        awtChar: Char,
        bindingKey: Int,
        shortcutKey: Int,
        modifiers: Int,
    ): Boolean {
        val awtCode = MinecraftKeyboardAdapter.toAwtKeyCode(shortcutKey)
        val eventLocation = MinecraftKeyboardAdapter.keyLocation(bindingKey)
        // Recorded before sending, keyed by the binding key, so a held key is released on focus
        // loss even if the scene rejected the press.
        if (type == KeyEventType.KeyDown) sentKeys[bindingKey] = shortcutKey else sentKeys.remove(bindingKey)

        // The AWT event goes along as the native event.
        return sendKeyEventSafely {
            KeyEvent(
                Key(awtCode, eventLocation), type, bindingKey,
                modifiers.ctrlDown(), modifiers.superDown(), modifiers.altDown(), modifiers.shiftDown(),
                java.awt.event.KeyEvent(
                    DummyComponent,
                    awtId,
                    System.currentTimeMillis(),
                    modifiersToAwt(modifiers),
                    awtCode,
                    awtChar,
                    eventLocation,
                ),
            )
        }
    }

    private fun sendCharacterEvent(char: Char, codePoint: Int, modifiers: Int): Boolean {
        if (!Character.isBmpCodePoint(codePoint)) {
            // Only the high surrogate goes as the char, with the full code point alongside.
            return sendCharKeyEvent(
                Character.highSurrogate(codePoint),
                codePoint,
                modifiers,
            )
        }

        // A BMP char equal to CHAR_UNDEFINED is dropped without reaching the scene.
        if (char == java.awt.event.KeyEvent.CHAR_UNDEFINED) return false
        return sendCharKeyEvent(char, codePoint, modifiers)
    }

    private fun sendCharKeyEvent(char: Char, codePoint: Int, modifiers: Int): Boolean =
        sendKeyEventSafely {
            KeyEvent(
                Key(java.awt.event.KeyEvent.VK_UNDEFINED), KeyEventType.KeyDown, codePoint,
                modifiers.ctrlDown(), modifiers.superDown(), modifiers.altDown(), modifiers.shiftDown(),
                java.awt.event.KeyEvent(
                    DummyComponent,
                    java.awt.event.KeyEvent.KEY_TYPED,
                    System.currentTimeMillis(),
                    modifiersToAwt(modifiers),
                    java.awt.event.KeyEvent.VK_UNDEFINED,
                    char,
                    java.awt.event.KeyEvent.KEY_LOCATION_UNKNOWN,
                ),
            )
        }

    private fun modifiersToAwt(modifiers: Int): Int {
        var result = 0
        if (modifiers.ctrlDown()) result = result or java.awt.event.InputEvent.CTRL_DOWN_MASK
        if (modifiers.altDown()) result = result or java.awt.event.InputEvent.ALT_DOWN_MASK
        if (modifiers.shiftDown()) result = result or java.awt.event.InputEvent.SHIFT_DOWN_MASK
        // Super maps to AWT's META mask.
        if (modifiers.superDown()) result = result or java.awt.event.InputEvent.META_DOWN_MASK
        return result
    }

    /**
     * Applies a controller key as if it had arrived from the keyboard.
     *
     * Goes through the same codepath as a real key press or release.
     */
    internal fun controllerKey(key: Int, pressed: Boolean, modifiers: Int = 0): Boolean {
        if (!showing) return false
        val shortcutKey = controllerShortcut(key)
        return if (pressed) dispatchKeyPressed(key, shortcutKey, modifiers)
        else !consumedKeys.remove(key) && sendKeyReleasedEvent(key, shortcutKey, modifiers)
    }

    /** Shortcut key sent for a controller key: the key itself. */
    private fun controllerShortcut(key: Int): Int = key

    /** Inserts a typed character into the focused field via the same char-event codepath. */
    internal fun controllerChar(char: Char, modifiers: Int = 0): Boolean {
        if (!showing) return false
        return sendCharacterEvent(char, char.code, modifiers)
    }

    /** Forwards a controller Back press as an Escape press and release. */
    internal fun controllerBack(): Boolean {
        val processed = controllerKey(GLFW_KEY_ESCAPE, true)
        // The release is always sent and its result ignored; only the press result is returned.
        controllerKey(GLFW_KEY_ESCAPE, false)
        return processed
    }

    /** The focused text field's rect, or null. */
    internal fun controllerTextField(): Rect? =
        if (liveScene() == null) null else controllerSemantics?.focusedTextField()

    /**
     * Moves GUI focus in [direction], or takes focus on the first target when nothing is focused.
     *
     * Shows the controller focus ring either way.
     */
    internal fun controllerMoveFocus(direction: FocusDirection): Boolean = withScene { scene ->
        val fm = scene.focusManager
        val focusTarget = SceneFocus.of(fm) ?: controllerFocus
        // With nothing focused, focus is taken on the first target; the published manager is the
        // fallback.
        val moved = if (fm.getFocusRect(false) == null) {
            fm.takeFocus(FocusDirection.Next) || focusTarget?.moveFocus(FocusDirection.Next) == true
        } else focusTarget?.moveFocus(direction) ?: false
        // The ring appears on the first controller move even when focus did not move; later calls
        // repaint only on movement.
        if (moved || !controllerFocusVisible) {
            controllerFocusVisible = true
            sceneDirty = true
        }
        moved
    } ?: false

    /**
     * Scrolls by a controller delta, bypassing the wheel's inertia.
     *
     * Scrolls at the centre of the focused element, or at the pointer when nothing is focused,
     * then moves the pointer back.
     */
    internal fun controllerScroll(delta: Offset) {
        if (delta == Offset.Zero || !showing) return
        val pointer = pointerPosition()
        // The focus rect centre is in scene pixels, the same space as the pointer fallback.
        val anchor = withScene { it.focusManager.getFocusRect(false)?.center } ?: pointer
        wheel.stop() // the controller interrupts inertia just like the pointer does
        withScene { scene ->
            scene.sendPointerEvent(PointerEventType.Move, anchor)
            SceneWheel.scrollDirect(scene, anchor, delta)
            // The pointer is moved back so hover follows the real pointer again.
            if (anchor != pointer) scene.sendPointerEvent(PointerEventType.Move, pointer)
        }
    }

    /** GUI units per Compose scene pixel, for [ControllerBridge]'s shared cursor. */
    internal val guiUnitsPerScenePixel: Float
        get() = field_22789.toFloat() / McWindow.windowWidth().coerceAtLeast(1)

    /** Collects [ControllerBridge]'s snap points for this screen. */
    fun `controlify$collectSnapPoints`(consumer: java.util.function.Consumer<Any>) {
        ControllerBridge.collectSnapPoints(this, consumer)
    }

    /** Visits this scene's semantics targets as scene-pixel rects for the shared cursor. */
    internal fun controllerTargets(visit: (Rect) -> Unit) {
        if (liveScene() == null) return
        controllerSemantics?.forEachTarget(visit)
    }

    /** Pointer position used instead of the mouse's when set. */
    var testPointer: Offset? = null

    protected fun pointerPosition(): Offset {
        // testPointer, when set, always wins over the mouse.
        testPointer?.let { return it }
        val mouse: class_312 = client.field_1729
        return Offset(mouse.method_1603().toFloat(), mouse.method_1604().toFloat())
    }

    private companion object {
        /** Whether [value] is a whole number of 1/120 wheel steps. */
        fun isWheelStep(value: Double): Boolean =
            abs(value * 120 - rint(value * 120)) < 0.001

        const val SETTLE_FRAMES = 4

        /** How long a precise scroll sample keeps scrolling precise. */
        const val PRECISE_SCROLL_HOLD_NANOS = 250_000_000L

        /** Rebuilds of a failing scene before the screen is closed. */
        const val MAX_SCENE_REBUILDS = 3
    }
}
