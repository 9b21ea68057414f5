package org.melmevik.compose.minecraft.platform

import androidx.compose.ui.platform.UriHandler
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.awt.Desktop
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * System-browser opener for links clicked inside a mod's Compose UI. Only http, https and mailto
 * links are accepted; `Desktop.browse` runs on a throwaway daemon thread.
 */
internal object HostUriHandler : UriHandler {
    private val LOGGER: Logger = LogManager.getLogger("PolyCompose/Links")

    /*
     * schemes a composed link is always refused for: file:, javascript:, data:, vbscript:, jar:
     */
    private val BLOCKED_SCHEMES =
        setOf("file", "javascript", "data", "vbscript", "jar")
    private val DIRECT_SCHEMES = setOf("http", "https", "mailto")

    override fun openUri(uri: String) {
        val parsed = try {
            // Surrounding whitespace is trimmed. A string that does not parse is logged at debug
            // and dropped.
            URI(uri.trim())
        } catch (e: URISyntaxException) {
            LOGGER.debug("Ignoring malformed link {}", uri, e)
            return
        }
        // Locale.ROOT keeps scheme matching the same under every default locale, so "HTTPS"
        // matches "https".
        val scheme = parsed.scheme?.lowercase(Locale.ROOT)
        if (!allowed(scheme)) {
            LOGGER.debug("Ignoring link with unsupported scheme {}", uri)
            return
        }
        // the link is opened from the render thread
        RenderThread.execute { open(parsed) }
    }

    private fun allowed(scheme: String?): Boolean {
        // Relative links have no scheme and are refused. A scheme must also be in DIRECT_SCHEMES;
        // unknown schemes are refused.
        if (scheme == null || scheme in BLOCKED_SCHEMES) return false
        return scheme in DIRECT_SCHEMES
    }

    private fun open(uri: URI) {
        browse(uri)
    }

    // launch the browser on a daemon thread so the caller never waits on it
    private fun browse(
        uri: URI,
    ) {
        Thread({
            try {
                if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(uri)
            } catch (t: Throwable) {
                LOGGER.debug("Failed to open {}", uri, t)
            }
        }, "PolyCompose-OpenLink").run {
            // A daemon thread does not keep the JVM alive if the browser call hangs at shutdown.
            isDaemon = true
            start()
        }
    }
}
