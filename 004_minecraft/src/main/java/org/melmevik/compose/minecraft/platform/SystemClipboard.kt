/*
 * Adapts HostClipboard to the Compose Clipboard, wrapping host transferables in ClipEntry and
 * writing back only entries whose native value is an AWT Transferable.
 */
package org.melmevik.compose.minecraft.platform

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import java.awt.datatransfer.Transferable
import org.melmevik.compose.host.HostErrors

public object SystemClipboard : Clipboard {

    override val nativeClipboard: Any = Unit

    override suspend fun getClipEntry(): ClipEntry? = HostClipboard.getTransferable()?.let(::ClipEntry)

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        try {
            // A null entry clears the clipboard; write failures are logged, not thrown.
            if (clipEntry == null) {
                HostClipboard.clear()
            } else {
                (clipEntry.nativeClipEntry as? Transferable)?.let(HostClipboard::setTransferable)
            }
        } catch (t: Throwable) {
            HostErrors.warn("Failed to write the clipboard", t, LOGGER)
        }
    }
}
