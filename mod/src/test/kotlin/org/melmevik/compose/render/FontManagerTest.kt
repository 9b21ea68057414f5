/*
 * Checks FontManager's named-font registry in three parts. A weight ladder maps a family and a CSS
 * weight to a registered name. The default alias follows whichever family is set. The revision
 * counters move on real changes and stay put on refused input. Every name is loaded from the one
 * bundled Inter file, so the fonts differ only in how they are registered. FontManager keeps its
 * state between tests, so the first test hands the default back to inter in a finally block.
 */
package org.melmevik.compose.render

import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class FontManagerTest {
    private val path = "assets/polycompose/fonts/inter/Inter-Regular.ttf"
    private val loader = javaClass.classLoader

    @Test
    fun weightLadderFollowsCssMatchingAndDefaultFollowsItsFamily() {
        for (name in listOf("fm", "fm-light", "fm-medium", "fm-semi", "fm-bold")) assertTrue(FontManager.loadFromResource(path, name, loader))
        assertTrue(FontManager.registerWeight("fm", 300, "fm-light"))
        assertTrue(FontManager.registerWeight("fm", 500, "fm-medium"))
        assertTrue(FontManager.registerWeight("fm", 600, "fm-semi"))
        assertTrue(FontManager.registerWeight("fm", 700, "fm-bold"))
        val picks = listOf(100, 300, 350, 400, 450, 500, 550, 700, 900).map { FontManager.resolveWeight("fm", it) }
        // These picks follow CSS weight matching. Below 400 the lighter weights are tried first:
        // 350 takes 300, and 100, with nothing lighter, also takes 300. 450 looks up to 500 first.
        // 550, being above 500, looks heavier and gets 600. 900, with nothing heavier, falls back
        // to 700.
        assertEquals(listOf("fm-light", "fm-light", "fm-light", "fm", "fm-medium", "fm-medium", "fm-semi", "fm-bold", "fm-bold"), picks)
        assertEquals(700, FontManager.weightOf("fm-bold"))
        // The unsuffixed family counts as weight 400, which is why resolveWeight("fm", 400)
        // returns fm itself.
        assertEquals(400, FontManager.weightOf("fm"))
        assertEquals("nobody", FontManager.resolveWeight("nobody", 700), "a family without a ladder draws as itself")

        FontManager.setDefault("fm")
        try {
            // assertSame shows that the alias shares fm's data object rather than holding a copy.
            assertSame(FontManager.fontData("fm"), FontManager.fontData("__default__"))
            assertEquals("fm-bold", FontManager.resolveWeight("__default__", 700))
            // At 400 the default resolves to its own alias name, not to fm.
            assertEquals("__default__", FontManager.resolveWeight("__default__", 400))
        } finally {
            // Other tests draw with the default: hand it back to the bundled family.
            FontManager.setDefault("inter")
        }
    }

    @Test
    fun revisionsMoveOnChangesAndRefusalsChangeNothing() {
        val bytes = loader.getResourceAsStream(path)!!.use { it.readBytes() }
        val rev = FontManager.revision
        val fam = FontManager.familyRevision
        // invalidateMetrics bumps revision and its observable mirror observedRevision by one and
        // leaves familyRevision alone. A register call bumps both.
        FontManager.invalidateMetrics()
        assertEquals(rev + 1, FontManager.revision)
        assertEquals(rev + 1, FontManager.observedRevision.intValue)
        assertEquals(fam, FontManager.familyRevision, "a metrics drop re-resolves no family")
        assertTrue(FontManager.register("fm-rev", bytes))
        assertEquals(fam + 1, FontManager.familyRevision)
        assertEquals(rev + 2, FontManager.revision)

        // Three kinds of input are refused: 200 bytes counting up, the real file cut to 100 bytes,
        // and a hand-built font whose cmap stops inside a format 6 header. None of them is stored
        // or counted.
        assertFalse(FontManager.register("fm-junk", ByteArray(200) { it.toByte() }))
        assertFalse(FontManager.register("fm-junk", bytes.copyOf(100)), "truncated tables are refused")
        assertFalse(FontManager.register("fm-junk", cutFormat6()), "so is a cmap cut off inside its format 6 header")
        assertNull(FontManager.fontData("fm-junk"))
        assertFalse(FontManager.loadFromResource("assets/polycompose/fonts/none.ttf", "fm-none", loader))
        assertNull(FontManager.fontData("fm-none"))
        // A weight that points at an unregistered font is refused, and the ladder is left
        // unchanged.
        assertFalse(FontManager.registerWeight("fm-rev", 700, "fm-missing"))
        assertEquals("fm-rev", FontManager.resolveWeight("fm-rev", 700))
        assertEquals(rev + 2, FontManager.revision, "refusals bump nothing")
        assertEquals(fam + 1, FontManager.familyRevision)
    }

    /** A CFF font whose cmap, last in the file, ends 8 bytes into its format 6 subtable. */
    private fun cutFormat6(): ByteArray {
        val tables = listOf("CFF " to 4, "head" to 54, "hhea" to 36, "hmtx" to 4, "maxp" to 6, "cmap" to 20)
        // The layout follows the OpenType table directory: a 12-byte header, one 16-byte record
        // per table, then the bodies back to back. That is 12 + 16 x 6 + 124 = 232 bytes.
        val b = ByteBuffer.allocate(12 + 16 * tables.size + tables.sumOf { it.second })
        // ByteBuffer is big-endian by default, as font files are. This sets sfnt version
        // 0x00010000 and a table count of 6.
        b.putInt(0, 0x00010000).putShort(4, tables.size.toShort())
        // The table bodies start right after the 108-byte directory.
        var at = 12 + 16 * tables.size
        tables.forEachIndexed { i, (tag, length) ->
            tag.forEachIndexed { k, c -> b.put(12 + 16 * i + k, c.code.toByte()) }
            // The record puts the tag at byte 0, the offset at byte 8 and the length at byte 12;
            // the checksum at byte 4 stays zero.
            b.putInt(12 + 16 * i + 8, at).putInt(12 + 16 * i + 12, length)
            // hhea's numberOfHMetrics (offset 34) and maxp's numGlyphs (offset 4) are set to 1.
            // The cmap gets one encoding record whose subtable sits at offset 12 and starts with
            // format 6. Its 20 bytes leave that subtable only 8 bytes, short of the 10-byte format
            // 6 header.
            when (tag) {
                "hhea" -> b.putShort(at + 34, 1.toShort())
                "maxp" -> b.putShort(at + 4, 1.toShort())
                "cmap" -> b.putShort(at + 2, 1.toShort()).putInt(at + 8, 12).putShort(at + 12, 6.toShort())
            }
            at += length
        }
        return b.array()
    }
}
