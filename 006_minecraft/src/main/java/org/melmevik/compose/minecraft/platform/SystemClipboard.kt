package org.melmevik.compose.minecraft.platform

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import java.awt.datatransfer.Transferable
import org.melmevik.compose.host.HostErrors

/**
 * The [Clipboard] backed by the host clipboard. Text is served from the SDL clipboard; other
 * content goes through the AWT clipboard where that is usable.
 */
object SystemClipboard : Clipboard {

    /**
     * No native clipboard object is exposed.
     */
    override val nativeClipboard: Any = Unit

    override suspend fun getClipEntry(): ClipEntry? =
        HostClipboard.getTransferable()?.let { ClipEntry(it) }

    /**
     * Writes [clipEntry] through [HostClipboard], which picks the clipboard path per content type;
     * a `null` entry clears the clipboard.
     */
    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        // The Boolean result from HostClipboard is ignored. Only thrown failures, Errors included,
        // are logged as warnings and never reach the caller.
        try {
            // An entry whose native value is not a Transferable is skipped, and the clipboard is
            // left unchanged.
            if (clipEntry == null) {
                HostClipboard.clear()
            } else {
                (clipEntry.nativeClipEntry as? Transferable)?.let { HostClipboard.setTransferable(it) }
            }
        } catch (t: Throwable) {
            HostErrors.warn("Failed to write the clipboard", t, LOGGER)
        }
    }
}
