/*
 * Holds presentation attributes with defaults of black fill, no stroke, width 1, butt caps and
 * miter joins limited to 4. Stroke width and dash values stay as unparsed strings, while cap and
 * join hold SvgStroker constants.
 */
package org.melmevik.compose.host.svg

/** Inheritable presentation attributes. */
class SvgStyle(
    var fill: String = "black",
    var fillOpacity: Float = 1f,
    var fillEvenOdd: Boolean = false,
    var clipEvenOdd: Boolean = false,
    var stroke: String = "none",
    var strokeOpacity: Float = 1f,
    var strokeWidth: String = "1",
    var cap: Int = SvgStroker.BUTT,
    var join: Int = SvgStroker.MITER,
    var miterLimit: Float = 4f,
    var dashArray: String = "none",
    var dashOffset: String = "0",
    var color: Int = 0xFF000000.toInt(),
    var visible: Boolean = true,
    var linearFilters: Boolean = true,
    var fontSize: Float = 16f,
    var anchor: Int = 0,
    var family: String = "",
) {
    /**
     * Passes every field positionally in constructor order. All fields are primitives or strings,
     * so changing the copy leaves the source unchanged. A new constructor parameter must also be
     * added here, in the same position.
     */
    fun copy(): SvgStyle = SvgStyle(
        fill, fillOpacity, fillEvenOdd, clipEvenOdd, stroke, strokeOpacity, strokeWidth, cap, join,
        miterLimit, dashArray, dashOffset, color, visible, linearFilters, fontSize, anchor, family,
    )
}
