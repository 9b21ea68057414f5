package org.melmevik.compose.minecraft.screen

import java.awt.AWTError
import org.apache.logging.log4j.LogManager
import org.melmevik.compose.backend.PolyCompose
import org.melmevik.compose.host.HostErrors
import org.melmevik.compose.host.HostMessages
import org.melmevik.compose.minecraft.render.gl.GlHost

/**
 * Whether Compose scenes can start in this game, and why not when they can't.
 *
 * [isAvailable] probes once: the host must have no reason against it ([GlHost.unavailableReason]),
 * the backend must install, and the classes a scene is built from must load, among them AWT's key
 * events that Compose desktop's keyboard input is defined by. A failed probe, or a scene that
 * failed because such classes could not load ([recordSceneFailure]), keeps Compose off for the rest
 * of the session, and [unavailableReason] names the cause.
 */
object ComposeSupport {
    private val LOGGER = LogManager.getLogger("PolyCompose/Support")

    /** Compose's scene implementation, loaded by the probe. */
    private const val SCENE_CLASS = "androidx.compose.ui.scene.CanvasLayersComposeSceneImpl"

    /** AWT's key events, whose constants Compose desktop's keys are made of. */
    private const val AWT_KEYS_CLASS = "java.awt.event.KeyEvent"

    /** Result of the probe; null until probed. */
    @Volatile
    private var available: Boolean? = null

    /** Why Compose can't start: the probe's or a scene's failure to load Compose. */
    @Volatile
    private var failure: Throwable? = null

    /** Whether a Compose scene can be built; probed on the first call and cached. */
    @JvmStatic
    fun isAvailable(): Boolean {
        available?.let { return it }
        synchronized(this) {
            available?.let { return it }
            val result = probe()
            available = result
            return result
        }
    }

    private fun probe(): Boolean {
        val hostReason = GlHost.unavailableReason()
        if (hostReason != null) {
            LOGGER.warn("Compose UI is unavailable: {}", hostReason)
            return false
        }
        return try {
            PolyCompose.install()
            val loader = ComposeSupport::class.java.classLoader
            Class.forName(AWT_KEYS_CLASS, true, loader)
            Class.forName(SCENE_CLASS, false, loader)
            true
        } catch (t: Throwable) {
            failure = t
            HostErrors.error("Compose UI can't start in this game", t, LOGGER)
            false
        }
    }

    /**
     * Reports a scene that failed to build. A failure to load or link Compose's classes means no
     * scene can start, so Compose is then reported unavailable; any other failure only concerns
     * that scene.
     */
    @JvmStatic
    fun recordSceneFailure(t: Throwable) {
        HostErrors.error("Compose scene failed to start", t, LOGGER)
        if (causes(t).any { it is LinkageError || it is AWTError }) {
            failure = t
            available = false
        }
    }

    /**
     * The message to show instead of a Compose UI, in [messages]' words, or null while nothing is
     * known to stop Compose.
     */
    @JvmStatic
    fun unavailableReason(messages: HostMessages): String? {
        GlHost.unavailableReason(messages)?.let { return it }
        val cause = failure ?: return null
        if (isAwtMissing(cause)) return messages.getAwtMissing()
        val root = causes(cause).last()
        return messages.unavailable(root.message?.let { "${root.javaClass.simpleName}: $it" } ?: root.javaClass.simpleName)
    }

    /** Whether [t] comes from a Java runtime without (working) AWT. */
    private fun isAwtMissing(t: Throwable): Boolean = causes(t).any {
        it is AWTError || (it is LinkageError || it is ClassNotFoundException) && "awt" in it.message.orEmpty()
    }

    /** [t] and its causes, at most 16 deep and stopping at a self-cause. */
    private fun causes(t: Throwable): List<Throwable> =
        generateSequence(t) { it.cause?.takeIf { c -> c !== it } }.take(16).toList()
}
