/*
 * Lets Compose load fonts: resolution goes through a PolyText-built family resolver, while the
 * deprecated path loads typefaces blocking.
 */
package org.melmevik.compose.skiko

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontResourceLoaderWithResolver
import org.melmevik.compose.backend.PolyText

class FontLoader : Font.ResourceLoader, FontResourceLoaderWithResolver {
	override val fontFamilyResolver: FontFamily.Resolver = PolyText.createFontFamilyResolver()

	@Deprecated("Replaced by FontFamily.Resolver")
	@Suppress("DEPRECATION")
	override fun load(font: Font): Any {
		// A null result from the blocking load throws IllegalStateException, so callers never get
		// null back.
		return PolyText.typefaces.loadBlocking(font) ?: throw IllegalStateException("cannot load $font")
	}
}
