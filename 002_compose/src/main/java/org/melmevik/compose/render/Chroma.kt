package org.melmevik.compose.render

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp

/**
 * Builds a [Brush] that cycles through chroma colours, starting from [base].
 */
fun chromaBrush(speed: Float = 1f, base: Color = Color.Red): Brush =
    ChromaBrush(base.toArgb(), speed)

/**
 * Builds a chroma brush if this colour has chroma enabled, otherwise a solid colour brush.
 */
fun PolyColor.toComposeBrush(): Brush =
    if (chroma) ChromaBrush(rawArgb, chromaSpeed) else SolidColor(Color(rawArgb))

/**
 * Creates a modifier that fills the background with a chroma brush at the given speed.
 */
fun Modifier.chromaBackground(
    speed: Float = 1f,
    shape: Shape = RectangleShape,
    base: Color = Color.Red,
): Modifier = then(ChromaElement(base.toArgb(), true, speed, shape, stroke = null))

/**
 * Takes the chroma flag and speed from the colour itself, so chroma is not forced on here. Passing
 * stroke as null is what separates these background variants from chromaBorder.
 */
fun Modifier.chromaBackground(color: PolyColor, shape: Shape = RectangleShape): Modifier =
    then(ChromaElement(color.rawArgb, color.chroma, color.chromaSpeed, shape, stroke = null))

/**
 * Always passes true for chroma, whatever base is, and passes width as the border width.
 */
fun Modifier.chromaBorder(
    width: Dp,
    speed: Float = 1f,
    shape: Shape = RectangleShape,
    base: Color = Color.Red,
): Modifier = then(ChromaElement(base.toArgb(), true, speed, shape, width))

/**
 * Unlike the speed-based overload, chroma stays off when color has it disabled.
 */
fun Modifier.chromaBorder(
    width: Dp,
    color: PolyColor,
    shape: Shape = RectangleShape,
): Modifier = then(ChromaElement(color.rawArgb, color.chroma, color.chromaSpeed, shape, width))
