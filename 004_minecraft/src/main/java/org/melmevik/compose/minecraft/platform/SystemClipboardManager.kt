/*
 * Implements the Compose plain-text ClipboardManager over HostClipboard; setText writes only the
 * string, so any annotations are dropped.
 */
package org.melmevik.compose.minecraft.platform

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.melmevik.compose.host.HostErrors

public object SystemClipboardManager : ClipboardManager {
    /**
     * Read failures are logged and reported as no text.
     */
    override fun getText(): AnnotatedString? = try {
        val data = HostClipboard.getString()
        if (data == null) null else AnnotatedString(data)
    } catch (t: Throwable) {
        HostErrors.warn("Failed to read the clipboard", t, LOGGER)
        null
    }

    override fun setText(annotatedString: AnnotatedString) {
        try {
            HostClipboard.setString(annotatedString.text)
        } catch (t: Throwable) {
            HostErrors.warn("Failed to write the clipboard", t, LOGGER)
        }
    }

    /**
     * Delegates without a try, so host exceptions reach the caller.
     */
    override fun hasText(): Boolean = HostClipboard.hasString()
}
