/*
 * Text operations run on the render thread through RenderThread.call against the game window's
 * GLFW handle, and runtime failures are logged at debug level and turned into null or false.
 * Transferables are routed to GLFW whenever they can be reduced to text, and only other payloads
 * fall through to AWT.
 */
package org.melmevik.compose.minecraft.platform

import androidx.compose.runtime.internal.StabilityInferred
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import kotlin.jvm.JvmStatic
import org.apache.logging.log4j.LogManager
import org.lwjgl.glfw.GLFW

/**
 * Shared GLFW clipboard access for Compose UI.
 *
 * Text goes through GLFW. The AWT system clipboard is used only for non-text Transferable
 * payloads, and never on macOS or in a headless environment.
 */
@StabilityInferred(parameters = 1)
internal object HostClipboard {
    private val LOGGER = LogManager.getLogger("PolyCompose/Clipboard")

    @JvmStatic
    fun getString(): String? = try {
        // Empty clipboard text comes back as null, so hasString and getTransferable treat it as
        // absent.
        RenderThread.call { GLFW.glfwGetClipboardString(McWindow.handle()) }?.takeIf { it.isNotEmpty() }
    } catch (exception: RuntimeException) {
        LOGGER.debug("Failed to read clipboard text", exception)
        null
    }

    @JvmStatic
    fun hasString(): Boolean = !getString().isNullOrEmpty()

    @JvmStatic
    fun setString(value: String?): Boolean = try {
        RenderThread.call {
            // A null value writes empty text, the same as clear.
            GLFW.glfwSetClipboardString(McWindow.handle(), value ?: "")
            true
        }
    } catch (exception: RuntimeException) {
        LOGGER.debug("Failed to write clipboard text", exception)
        false
    }

    @JvmStatic
    fun clear(): Boolean = try {
        RenderThread.call {
            GLFW.glfwSetClipboardString(McWindow.handle(), "")
            true
        }
    } catch (exception: RuntimeException) {
        LOGGER.debug("Failed to clear the clipboard", exception)
        false
    }

    @JvmStatic
    internal fun getTransferable(): Transferable? {
        // Text wins, so a clipboard holding text is returned only as a StringSelection, without
        // its other flavors.
        getString()?.let { return StringSelection(it) }
        if (!awtClipboardUsable()) return null
        return try {
            val contents = Toolkit.getDefaultToolkit().systemClipboard.getContents(null)
            // Contents offering no flavors count as empty.
            contents?.takeIf { it.transferDataFlavors.isNotEmpty() }
        } catch (exception: Exception) {
            LOGGER.debug("Failed to read clipboard contents", exception)
            null
        }
    }

    /** Returns true only when [transferable] was written to the active platform clipboard. */
    @JvmStatic
    internal fun setTransferable(transferable: Transferable?): Boolean {
        if (transferable == null) return clear()
        return try {
            val stringOnly = transferable.transferDataFlavors.all { it.isFlavorTextType }
            // For example, a payload with string and image flavors goes whole to AWT off macOS
            // with a display, but on macOS only its string reaches GLFW.
            if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor) && (stringOnly || !awtClipboardUsable())) {
                // Data that is not a String casts to null and so writes empty text.
                setString(transferable.getTransferData(DataFlavor.stringFlavor) as? String)
            } else if (awtClipboardUsable()) {
                Toolkit.getDefaultToolkit().systemClipboard.setContents(transferable, null)
                true
            } else {
                // A payload without string data cannot be stored when AWT is unusable.
                false
            }
        } catch (exception: Exception) {
            LOGGER.debug("Failed to write clipboard contents", exception)
            false
        }
    }

    private fun awtClipboardUsable(): Boolean =
        !OperatingSystem.isMac && !GraphicsEnvironment.isHeadless()
}
