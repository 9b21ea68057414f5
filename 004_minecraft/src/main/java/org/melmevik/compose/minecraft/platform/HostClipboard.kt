/*
 * Text reads and writes run on the render thread through RenderThread.call, and any
 * RuntimeException becomes a debug log plus null or false. The transferable methods build on these
 * text calls. They use the AWT clipboard only where awtClipboardUsable allows it.
 */
package org.melmevik.compose.minecraft.platform

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.lwjgl.sdl.SDLClipboard

/**
 * Bridges the host system clipboard into AWT-shaped [Transferable]s.
 *
 * Text goes through SDL's clipboard API on the render thread. Other AWT transferables fall back to
 * the AWT system clipboard, which is not used on macOS or in headless environments.
 */
object HostClipboard {
    private val LOGGER: Logger = LogManager.getLogger("PolyCompose/Clipboard")

    @JvmStatic
    fun getString(): String? = try {
        // An empty text result is mapped to null, so an empty clipboard and a failed read look the
        // same to callers.
        RenderThread.call { SDLClipboard.SDL_GetClipboardText() }?.takeIf { it.isNotEmpty() }
    } catch (failure: RuntimeException) {
        LOGGER.debug("Failed to read clipboard text", failure)
        null
    }

    @JvmStatic
    fun hasString(): Boolean = getString().orEmpty().isNotEmpty()

    @JvmStatic
    fun setString(value: String?): Boolean = try {
        // A null value writes empty text instead of clearing the clipboard; the result is whatever
        // SDL reports.
        RenderThread.call { SDLClipboard.SDL_SetClipboardText(value.orEmpty()) }
    } catch (failure: RuntimeException) {
        LOGGER.debug("Failed to write clipboard text", failure)
        false
    }

    @JvmStatic
    fun clear(): Boolean = try {
        RenderThread.call { SDLClipboard.SDL_ClearClipboardData() }
    } catch (failure: RuntimeException) {
        LOGGER.debug("Failed to clear the clipboard", failure)
        false
    }

    @JvmStatic
    internal fun getTransferable(): Transferable? {
        // Any non-empty SDL text wins, even when the AWT clipboard holds richer contents.
        getString()?.let { return StringSelection(it) }
        if (!awtClipboardUsable()) {
            return null
        }
        return try {
            Toolkit.getDefaultToolkit().systemClipboard.getContents(null)
                ?.takeIf { it.transferDataFlavors.isNotEmpty() }
        } catch (failure: Exception) {
            LOGGER.debug("Failed to read clipboard contents", failure)
            null
        }
    }

    @JvmStatic
    internal fun setTransferable(transferable: Transferable?): Boolean {
        if (transferable == null) {
            return clear()
        }
        return try {
            val flavors = transferable.transferDataFlavors
            val textOnly = flavors.all { it.isFlavorTextType }
            when {
                // Example: a transferable offering only stringFlavor is text-only, so it goes
                // through SDL; one offering string and image flavors goes to AWT, unless AWT is
                // unusable, and then only its string reaches SDL.
                transferable.isDataFlavorSupported(DataFlavor.stringFlavor) &&
                    (textOnly || !awtClipboardUsable()) -> setString(
                    transferable.getTransferData(DataFlavor.stringFlavor) as? String
                )
                awtClipboardUsable() -> {
                    Toolkit.getDefaultToolkit().systemClipboard.setContents(transferable, null)
                    true
                }
                else -> false
            }
        } catch (failure: Exception) {
            LOGGER.debug("Failed to write clipboard contents", failure)
            false
        }
    }

    private fun awtClipboardUsable(): Boolean = !OperatingSystem.isMac() && !GraphicsEnvironment.isHeadless()
}
