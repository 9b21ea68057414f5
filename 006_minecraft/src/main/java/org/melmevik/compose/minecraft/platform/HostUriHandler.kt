/*
 * openUri validates on the calling thread and drops rejected links after a debug log. Accepted
 * links are opened later on the render thread, against whichever screen is current at that time.
 */
package org.melmevik.compose.minecraft.platform

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.platform.UriHandler
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import net.minecraft.class_407
import net.minecraft.class_437
import org.apache.logging.log4j.LogManager
import org.melmevik.compose.minecraft.screen.ComposeScreen

/** Rejects malformed links and blocked schemes before handing links to Minecraft to open. */
@StabilityInferred(parameters = 1)
internal object HostUriHandler : UriHandler {
    private val LOGGER = LogManager.getLogger("PolyCompose/Links")
    private val BLOCKED_SCHEMES = setOf("file", "javascript", "data", "vbscript", "jar")

    override fun openUri(uri: String) {
        val parsed = try {
            URI(uri.trim())
        } catch (exception: URISyntaxException) {
            LOGGER.debug("Ignoring malformed link {}", uri, exception)
            return
        }
        // Lowercasing makes "FILE:" match the blocklist; a relative link has no scheme, so it gets
        // null and is rejected.
        val scheme = parsed.scheme?.lowercase(Locale.ROOT)
        if (!allowed(scheme)) {
            LOGGER.debug("Ignoring link with unsupported scheme {}", uri)
            return
        }
        RenderThread.execute { open(parsed) }
    }

    private fun allowed(scheme: String?): Boolean =
        scheme != null && !BLOCKED_SCHEMES.contains(scheme)

    private fun open(uri: URI) {
        // With no screen open, the link is dropped.
        val screen: class_437 = McScreens.current() ?: return
        val show: () -> Unit = { class_407.method_61034(screen, uri, false) }
        // A ComposeScreen opens it through openCovered, and any other screen calls it directly.
        if (screen is ComposeScreen) screen.openCovered(show) else show()
    }
}
