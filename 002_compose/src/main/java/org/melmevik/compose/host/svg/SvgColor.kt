/*
 * Turns a CSS or SVG colour string into a packed ARGB Int, or null when it cannot be read. parse
 * trims and lowercases the input, then tries the keywords, hex notation, the rgb/rgba/hsl/hsla
 * forms, and last the named table. The function branch reads numbers through parseChannel,
 * converts HSL with hsl, and packs the floats with channelByte.
 */
package org.melmevik.compose.host.svg

import kotlin.math.floor

/**
 * Parses CSS/SVG colors (#rgb, #rgba, #rrggbb, #rrggbbaa, rgb(),
 * hsl(), named) into AARRGGBB. currentColor resolves to [current].
 */
object SvgColor {
    const val BLACK = 0xFF000000.toInt()

    /**
     * Built from NAMES on first use; each name:hex pair is split at the colon and given an opaque
     * alpha.
     */
    private val named: Map<String, Int> by lazy {
        NAMES.split(',').associate {
            val colon = it.indexOf(':')
            it.substring(0, colon) to (0xFF000000.toInt() or it.substring(colon + 1).toInt(16))
        }
    }

    fun parse(value: String, current: Int): Int? {
        val v = value.trim().lowercase()
        if (v == "currentcolor") return current
        if (v == "transparent") return 0x00000000
        if (v.startsWith('#')) {
            val hex = v.substring(1)
            // A character that Character.digit cannot read as hex makes the result null; a bare
            // "#" passes here but falls to the null branch below.
            if (hex.any { Character.digit(it, 16) < 0 }) return null
            return when (hex.length) {
                // Each digit is doubled, so "#f80" becomes ff8800 and then 0xFFFF8800.
                3 -> 0xFF000000.toInt() or hex.map { "$it$it" }.joinToString("").toInt(16)
                // The expanded rrggbbaa is rotated so alpha moves to the top byte: "#f808" gives
                // 0xff880088, then 0x88FF8800; Long holds eight digits that may exceed Int.
                4 -> {
                    val long = hex.map { "$it$it" }.joinToString("").toLong(16)
                    ((long ushr 8) or ((long and 0xff) shl 24)).toInt()
                }
                6 -> 0xFF000000.toInt() or hex.toInt(16)
                8 -> {
                    val long = hex.toLong(16)
                    ((long ushr 8) or ((long and 0xff) shl 24)).toInt()
                }
                else -> null
            }
        }
        val fn = FUNCTION.find(v)
        if (fn != null) {
            // Runs of spaces, commas and slashes all split, so "rgb(255 0 0 / 50%)" and
            // "rgb(255,0,0,0.5)" both give four parts.
            val parts = fn.groupValues[2].split(FUNCTION_SEPARATORS).filter { it.isNotEmpty() }
            // The function name is not checked against the count, and parts past the fourth are
            // ignored.
            if (parts.size < 3) return null
            // An unreadable fourth part makes parse return null; "50%" and "0.5" both give 0.5,
            // and no fourth part gives 1.
            val alpha = parts.getOrNull(3)?.let { parseChannel(it, 1f) ?: return null } ?: 1f
            val rgb = if (fn.groupValues[1].startsWith("rgb")) {
                // Plain values are on 0–255 and percentages scale to 255, so "100%" and "255" both
                // give 1.0.
                FloatArray(3) { i -> (parseChannel(parts[i], 255f) ?: return null) / 255f }
            } else {
                // Degrees become turns; any other unit fails the number parse and returns null.
                val hue = (parts[0].removeSuffix("deg").toFloatOrNull() ?: return null) / 360f
                val sat = parseChannel(parts[1], 1f) ?: return null
                val light = parseChannel(parts[2], 1f) ?: return null
                // Subtracting the floor wraps hue into [0, 1): -90deg becomes 0.75.
                hsl(hue - floor(hue), sat.coerceIn(0f, 1f), light.coerceIn(0f, 1f))
            }
            return (channelByte(alpha) shl 24) or (channelByte(rgb[0]) shl 16) or
                (channelByte(rgb[1]) shl 8) or channelByte(rgb[2])
        }
        return named[v]
    }

    private val FUNCTION = Regex("^(rgba?|hsla?)\\((.*)\\)$")
    private val FUNCTION_SEPARATORS = Regex("[\\s,/]+")

    /**
     * Only percentages use scale: "50%" with scale 255 gives 127.5, while "50" stays 50.
     */
    private fun parseChannel(s: String, scale: Float): Float? =
        if (s.endsWith('%')) s.dropLast(1).toFloatOrNull()?.let { it / 100f * scale }
        else s.toFloatOrNull()

    /**
     * Clamps, then rounds to nearest: 0.5 gives 128 and 1.0 gives 255.
     */
    private fun channelByte(f: Float): Int = (f.coerceIn(0f, 1f) * 255f + 0.5f).toInt()

    /**
     * For l = 0.5 and s = 1, q is 1 and p is 0, so h = 0 yields red 1, green 0, blue 0.
     */
    private fun hsl(h: Float, s: Float, l: Float): FloatArray {
        val q = if (l < 0.5f) l * (1 + s) else l + s - l * s
        val p = 2 * l - q
        // Inputs lie within (-1/3, 4/3), so one wrap brings t into [0, 1].
        fun hue(t0: Float): Float {
            var t = t0
            if (t < 0f) t += 1
            if (t > 1f) t -= 1
            return when {
                t < 1f / 6 -> p + (q - p) * 6 * t
                t < 1f / 2 -> q
                t < 2f / 3 -> p + (q - p) * (2f / 3 - t) * 6
                else -> p
            }
        }
        // Red is sampled a third of a turn ahead of h and blue a third behind.
        return floatArrayOf(hue(h + 1f / 3), hue(h), hue(h - 1f / 3))
    }

    /**
     * Lowercase name:rrggbb pairs with no alpha, looked up against the lowercased input.
     */
    private const val NAMES =
        "aliceblue:f0f8ff,antiquewhite:faebd7,aqua:00ffff,aquamarine:7fffd4,azure:f0ffff,beige:f5f5dc,bisque:ffe4c4,black:000000,blanchedalmond:ffebcd,blue:0000ff,blueviolet:8a2be2,brown:a52a2a,burlywood:deb887,cadetblue:5f9ea0,chartreuse:7fff00,chocolate:d2691e,coral:ff7f50,cornflowerblue:6495ed,cornsilk:fff8dc,crimson:dc143c,cyan:00ffff,darkblue:00008b,darkcyan:008b8b,darkgoldenrod:b8860b,darkgray:a9a9a9,darkgreen:006400,darkgrey:a9a9a9,darkkhaki:bdb76b,darkmagenta:8b008b,darkolivegreen:556b2f,darkorange:ff8c00,darkorchid:9932cc,darkred:8b0000,darksalmon:e9967a,darkseagreen:8fbc8f,darkslateblue:483d8b,darkslategray:2f4f4f,darkslategrey:2f4f4f,darkturquoise:00ced1,darkviolet:9400d3,deeppink:ff1493,deepskyblue:00bfff,dimgray:696969,dimgrey:696969,dodgerblue:1e90ff,firebrick:b22222,floralwhite:fffaf0,forestgreen:228b22,fuchsia:ff00ff,gainsboro:dcdcdc,ghostwhite:f8f8ff,gold:ffd700,goldenrod:daa520,gray:808080,grey:808080,green:008000,greenyellow:adff2f,honeydew:f0fff0,hotpink:ff69b4,indianred:cd5c5c,indigo:4b0082,ivory:fffff0,khaki:f0e68c,lavender:e6e6fa,lavenderblush:fff0f5,lawngreen:7cfc00,lemonchiffon:fffacd,lightblue:add8e6,lightcoral:f08080,lightcyan:e0ffff,lightgoldenrodyellow:fafad2,lightgray:d3d3d3,lightgreen:90ee90,lightgrey:d3d3d3,lightpink:ffb6c1,lightsalmon:ffa07a,lightseagreen:20b2aa,lightskyblue:87cefa,lightslategray:778899,lightslategrey:778899,lightsteelblue:b0c4de,lightyellow:ffffe0,lime:00ff00,limegreen:32cd32,linen:faf0e6,magenta:ff00ff,maroon:800000,mediumaquamarine:66cdaa,mediumblue:0000cd,mediumorchid:ba55d3,mediumpurple:9370db,mediumseagreen:3cb371,mediumslateblue:7b68ee,mediumspringgreen:00fa9a,mediumturquoise:48d1cc,mediumvioletred:c71585,midnightblue:191970,mintcream:f5fffa,mistyrose:ffe4e1,moccasin:ffe4b5,navajowhite:ffdead,navy:000080,oldlace:fdf5e6,olive:808000,olivedrab:6b8e23,orange:ffa500,orangered:ff4500,orchid:da70d6,palegoldenrod:eee8aa,palegreen:98fb98,paleturquoise:afeeee,palevioletred:db7093,papayawhip:ffefd5,peachpuff:ffdab9,peru:cd853f,pink:ffc0cb,plum:dda0dd,powderblue:b0e0e6,purple:800080,rebeccapurple:663399,red:ff0000,rosybrown:bc8f8f,royalblue:4169e1,saddlebrown:8b4513,salmon:fa8072,sandybrown:f4a460,seagreen:2e8b57,seashell:fff5ee,sienna:a0522d,silver:c0c0c0,skyblue:87ceeb,slateblue:6a5acd,slategray:708090,slategrey:708090,snow:fffafa,springgreen:00ff7f,steelblue:4682b4,tan:d2b48c,teal:008080,thistle:d8bfd8,tomato:ff6347,turquoise:40e0d0,violet:ee82ee,wheat:f5deb3,white:ffffff,whitesmoke:f5f5f5,yellow:ffff00,yellowgreen:9acd32"
}
