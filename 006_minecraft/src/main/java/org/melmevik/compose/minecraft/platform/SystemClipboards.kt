package org.melmevik.compose.minecraft.platform

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

import java.awt.datatransfer.Transferable

import org.apache.logging.log4j.LogManager
import org.melmevik.compose.host.HostErrors

/**
 * A Compose [Clipboard] backed by the operating system clipboard. Reads and
 * writes speak [HostClipboard]'s [java.awt.datatransfer.Transferable] model,
 * with a clip entry's native value being the Transferable directly.
 */
object SystemClipboard : Clipboard {
    /**
     * There is no separate native clipboard object; all access goes through HostClipboard.
     */
    override val nativeClipboard: Any = Unit

    override suspend fun getClipEntry(): ClipEntry? =
        HostClipboard.getTransferable()?.let { ClipEntry(it) }

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        // Write failures are logged rather than thrown to the Compose caller.
        try {
            // Null clears the clipboard. An entry whose native value is not a Transferable is
            // ignored.
            if (clipEntry == null) HostClipboard.clear()
            else (clipEntry.nativeClipEntry as? Transferable)?.let { HostClipboard.setTransferable(it) }
        } catch (t: Throwable) {
            HostErrors.warn("Failed to write the clipboard", t, LOGGER)
        }
    }
}

private val LOGGER = LogManager.getLogger(SystemClipboard::class.java)
