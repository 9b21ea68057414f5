package org.melmevik.compose.minecraft.hud

import androidx.compose.runtime.Composable
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import net.minecraft.class_332
import org.melmevik.compose.host.ComposeOptions
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.platform.RenderThread
import org.melmevik.compose.minecraft.screen.positiveOrOne
import org.melmevik.compose.minecraft.screen.sceneDensity

/**
 * Renders Compose content as a HUD layer in the Minecraft game frame.
 *
 * Layers join the shared scene for their [options] unless sharing is turned off
 * through [shared], the layer is [isolated], or it is still on probation; otherwise
 * they draw through a dedicated isolated scene. Draws are checked against the
 * render thread, and input changes and cleanup run on it.
 */
public open class HudLayer public constructor(
    /** Layer identity, used in log messages. */
    public val id: String,
    /** Options of the scene hosting this layer. */
    public val options: ComposeOptions = ComposeOptions.Default,
    /** The layer's composable content. */
    private val content: @Composable () -> Unit
) : AutoCloseable {
    /** Whether the layer is drawn; hiding it stops its input. */
    public var visible: Boolean = true
        set(value) {
            field = value
            // Stopping runs on the render thread, where scene input and focus are changed. Setting
            // the value back to true does nothing extra.
            if (!value) RenderThread.execute { stopInput() }
        }

    /** Whether the layer may receive pointer and keyboard input; turning it off stops its input. */
    public var acceptsInput: Boolean = true
        set(value) {
            field = value
            // Stopping runs on the render thread, as for visible. Re-enabling does nothing extra.
            if (!value) RenderThread.execute { stopInput() }
        }

    /** Multiplies the layer's density. */
    public var scale: Float = 1f

    /** Force a dedicated isolated scene even when the layer could share one. */
    public var isolated: Boolean = false

    /**
     * Relative order among shared layers. Defaults to a process-wide registration
     * counter.
     */
    public var order: Int = REGISTRATIONS.getAndIncrement()

    private var resolvedSharedScene: SharedHudScene? = null

    internal val slot = HudSlot(this, order)
    private var isolatedScene: IsolatedHudScene? = null

    @Volatile private var closed = false
    private var warnedClosed = false
    internal var drawSeq = 0L
        private set

    /** Current HUD density: the base HUD density times this layer's [scale]. */
    public val density: Float
        get() = hudBaseDensity() * scaleFactor

    /** Framebuffer pixels per window point, or one when it can't be queried. */
    public val pixelRatio: Float
        get() = try {
            positiveOrOne(McWindow.pixelRatio())
        } catch (_: Throwable) {
            1f
        }

    /**
     * Zero, negative, NaN and infinite scales fall back to 1. For example, -2 or NaN gives 1,
     * while 0.5 stays 0.5.
     */
    internal val scaleFactor: Float
        get() = if (scale > 0f && abs(scale) <= Float.MAX_VALUE) scale else 1f

    /**
     * Looked up on first use and cached, so later reads return the same scene.
     */
    internal val sharedScene: SharedHudScene
        get() = resolvedSharedScene ?: SharedHudScene.of(options).also { resolvedSharedScene = it }

    /**
     * A plain HudLayer reports the class of its content lambda, so log lines point at the code
     * that supplied it.
     */
    internal val ownerName: String
        get() = if (javaClass != HudLayer::class.java) javaClass.name else content.javaClass.name

    /** Wraps the layer content in the options' decorator. */
    @Composable
    protected open fun decorate(content: @Composable () -> Unit) {
        options.Decorate(this, content)
    }

    @Composable
    internal fun layerContent() {
        decorate { content() }
    }

    /**
     * Draws the layer into [graphics], through the shared scene when the layer can
     * join it and through its isolated scene otherwise. Returns false when the layer
     * is closed, hidden or fails the render-thread check.
     */
    public fun draw(graphics: class_332): Boolean {
        if (!drawable()) return false
        // A new sequence number is taken on every draw that passes the checks, whether or not the
        // scene then draws.
        drawSeq = HudInput.nextDrawSeq()
        return if (joinShared()) sharedScene.draw(slot, graphics) else isolatedScene().draw(graphics)
    }

    /**
     * Marks the layer closed and, on the render thread, closes its isolated scene
     * and detaches it from the shared scene. Later draws are skipped.
     */
    override fun close() {
        // Set at once, before the render-thread cleanup runs, so draws stop even when close() is
        // called from another thread. This is why the flag is @Volatile.
        closed = true
        RenderThread.execute {
            closeIsolated()
            // Runs after the isolated scene closes, leaving the layer in neither scene.
            sharedScene.detach(slot)
        }
    }

    private fun drawable(): Boolean {
        if (closed) {
            // Warns only once per layer instead of on every skipped frame.
            if (!warnedClosed) {
                warnedClosed = true
                HudSceneBase.LOGGER.warn("HUD layer '{}' ({}) was drawn after close(); the draw was skipped", id, ownerName)
            }
            return false
        }
        if (!RenderThread.check(this, "HudLayer.draw")) return false
        // Recorded before the visibility check, so hidden layers still mark that draw was called.
        slot.calledAt = System.nanoTime()
        return visible
    }

    private fun joinShared(): Boolean {
        val join = shared && !isolated && probationOver() && sharedScene.admit(slot)
        // A layer sits in at most one scene. Joining closes the isolated scene, and not joining
        // detaches the layer from the shared one.
        if (join) closeIsolated() else sharedScene.detach(slot)
        return join
    }

    // Probation ends once its time has passed and the isolated scene isn't failing.
    private fun probationOver(): Boolean {
        val until = slot.probationUntil
        // Zero means there is no probation.
        if (until == 0L) return true
        // Compared by difference so that nanoTime wraparound is handled. For example, with until =
        // now + 1e9, the difference stays negative for one more second.
        if (System.nanoTime() - until < 0L || isolatedScene?.failing == true) return false
        // Cleared so later checks return early.
        slot.probationUntil = 0L
        return true
    }

    private fun isolatedScene() = isolatedScene ?: IsolatedHudScene(this).also { isolatedScene = it }

    private fun closeIsolated() {
        val scene = isolatedScene ?: return
        // Cleared before close() so a throwing close leaves no closed scene referenced.
        isolatedScene = null
        scene.close()
    }


    // ---- internal controls ----

    internal val inputTarget: HudInputTarget?
        get() = if (slot.attached) sharedScene else isolatedScene

    /**
     * Stops input to the isolated scene, then releases text focus held by this
     * layer in either scene.
     */
    private fun stopInput() {
        isolatedScene?.let { scene ->
            scene.stopInput()
            if (scene.textFocused) scene.releaseFocus()
        }
        // The shared scene also serves other layers, so focus is released only when this layer's
        // slot holds it.
        if (slot.attached && slot.hasFocus && sharedScene.textFocused) sharedScene.releaseFocus()
    }

    internal val takingInput: Boolean get() = visible && acceptsInput && inputTarget?.takingInput == true

    /** Marker for screens during which HUD layers may receive pointer input. */
    internal interface InputScreen

    public companion object {
        private val REGISTRATIONS = AtomicInteger()

        /**
         * Whether layers may join a shared scene. Defaults to the
         * `polycompose.hud.shared` system property, or true when it isn't set.
         */
        @JvmStatic public var shared: Boolean =
            System.getProperty("polycompose.hud.shared")?.toBoolean() ?: true
    }
}

/** The density HUD scenes are laid out at before a layer's own [HudLayer.scale]: the screens' density. */
internal fun hudBaseDensity(): Float = sceneDensity()
