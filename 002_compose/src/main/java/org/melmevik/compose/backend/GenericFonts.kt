package org.melmevik.compose.backend

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import java.util.concurrent.ConcurrentHashMap
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.compose.render.FontManager

/** Maps Compose generic families onto registered fonts, by name. A family nobody registered falls back to the default font. */
internal object GenericFonts {
    private val logger: Logger by lazy { LogManager.getLogger("PolyCompose") }

    /** The font a family renders in. Unregistered families other than sans-serif are logged once. */
    fun resolve(family: FontFamily): String {
        // Non-generic families always get the default font, with no lookup.
        val generic = (family as? GenericFontFamily)?.name ?: return "__default__"
        if (FontManager.fontData(generic) != null) return generic
        // Sans-serif is never reported; add returns false for names already seen, so each is
        // logged once.
        if (generic != FontFamily.SansSerif.name && reported.add(generic)) {
            // runCatching keeps a logging failure from breaking font resolution.
            runCatching { logger.debug("No font registered for the {} family, using the default font", generic) }
        }
        return "__default__"
    }

    private val reported = ConcurrentHashMap.newKeySet<String>()
}
