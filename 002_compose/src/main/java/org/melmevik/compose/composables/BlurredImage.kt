/*
 * Draws a PolyBitmap blurred by placeBlur into a Compose draw scope, scaled and aligned the way an
 * image would be. The BlurredImage composable has no children and sizes itself to the bitmap
 * within its constraints. It clips to its bounds and draws from a remembered drawBehind lambda.
 * That lambda computes where the scaled image lands, widens the rect by a bleed margin when the
 * image covers the bounds, and passes it to drawBlurredImage. drawBlurredImage asks placeBlur for
 * a blurred bitmap and its placement, falling back to the plain image and the requested rect when
 * none comes back. The ImageBitmap overload only unwraps a PolyImageBitmap and forwards.
 */
package org.melmevik.compose.composables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import kotlin.math.roundToInt
import org.melmevik.compose.backend.PolyImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.placeBlur

/** Extra blur, in sigmas, that covered images bleed past their bounds before being cropped. */
private const val BLEED_SIGMAS = 3f

/**
 * Draws [image] blurred by [blurRadius] into the rect at [dstOffset] of [dstSize];
 * [alpha] and [colorFilter] are applied while drawing. When no blur placement is
 * produced, the unblurred image is drawn into the destination rect instead.
 */
fun DrawScope.drawBlurredImage(
    image: PolyBitmap,
    blurRadius: Float,
    dstOffset: Offset = Offset.Zero,
    dstSize: Size = Size(image.width.toFloat(), image.height.toFloat()),
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // The source rect is always the whole image, and the destination rect is passed in float
    // pixels.
    val placed = placeBlur(
        image, blurRadius,
        0f, 0f, image.width.toFloat(), image.height.toFloat(),
        dstOffset.x, dstOffset.y, dstSize.width, dstSize.height,
    )

    val blurred = placed?.bitmap ?: image
    // Each edge is rounded on its own, and the size is the difference of the rounded edges, so
    // adjacent edges stay on whole pixels. For example, x = 0.4 and w = 10.3 give left 0 and right
    // round(10.7) = 11, so the width is 11.
    val cropLeft = (placed?.x ?: dstOffset.x).roundToInt()
    val cropTop = (placed?.y ?: dstOffset.y).roundToInt()
    val cropRight = (placed?.let { it.x + it.w } ?: (dstOffset.x + dstSize.width)).roundToInt()
    val cropBottom = (placed?.let { it.y + it.h } ?: (dstOffset.y + dstSize.height)).roundToInt()

    // The whole blurred bitmap is the source, stretched into the rounded destination rect.
    val imageBitmap: ImageBitmap = PolyImageBitmap(blurred)
    drawImage(
        image = imageBitmap,
        srcOffset = IntOffset.Zero,
        srcSize = IntSize(blurred.width, blurred.height),
        dstOffset = IntOffset(cropLeft, cropTop),
        dstSize = IntSize(cropRight - cropLeft, cropBottom - cropTop),
        alpha = alpha,
        colorFilter = colorFilter,
    )
}

@Composable
fun BlurredImage(
    bitmap: PolyBitmap,
    blurRadius: Dp,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.Center,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // Keyed on the inputs only; size and layoutDirection are read from the scope at draw time, so
    // a resize reuses the same lambda.
    val onDraw: DrawScope.() -> Unit = remember(bitmap, blurRadius, contentScale, alignment, alpha, colorFilter) {
        {
            // Where the (scaled) image lands inside the bounds, then grown by the
            // bleed margin on every side when it covers the bounds.
            val intrinsic = Size(bitmap.width.toFloat(), bitmap.height.toFloat())
            val scale = contentScale.computeScaleFactor(intrinsic, size)
            val scaled = Size(intrinsic.width * scale.scaleX, intrinsic.height * scale.scaleY)
            // Alignment works on integer sizes, so the scaled size is rounded before positioning.
            val scaledSize = IntSize(scaled.width.roundToInt(), scaled.height.roundToInt())
            val origin = alignment.align(
                scaledSize, IntSize(size.width.roundToInt(), size.height.roundToInt()), layoutDirection,
            )
            val px = blurRadius.toPx()
            // Covered means the scaled image reaches both bound dimensions, as Crop does. Fit with
            // a different aspect ratio does not cover, so it gets no bleed. With a 4dp radius at
            // density 2, px is 8 and bleed is 24, so the rect grows 24 on each side.
            val covered = scaled.width >= size.width && scaled.height >= size.height
            val bleed = if (covered) px * BLEED_SIGMAS else 0f
            drawBlurredImage(
                image = bitmap,
                blurRadius = px,
                dstOffset = Offset(origin.x - bleed, origin.y - bleed),
                dstSize = Size(scaled.width + 2f * bleed, scaled.height + 2f * bleed),
                alpha = alpha,
                colorFilter = colorFilter,
            )
        }
    }

    // The clip crops the bleed margin that is drawn past the bounds.
    val base = modifier.clipToBounds()
    Layout(
        content = {},
        modifier = base.drawBehind(onDraw),
        measurePolicy = remember(bitmap) {
            // Reports the bitmap's pixel size, coerced into the constraints, and places nothing;
            // the policy is rebuilt only when the bitmap changes.
            object : MeasurePolicy {
                override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult =
                    layout(constraints.constrainWidth(bitmap.width), constraints.constrainHeight(bitmap.height)) {}
            }
        },
    )
}

/** ImageBitmap overload; draws nothing unless [image] is a [PolyImageBitmap]. */
@Composable
fun BlurredImage(
    image: ImageBitmap,
    blurRadius: Dp,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.Center,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // For any other ImageBitmap type this returns before emitting a Layout, so nothing is laid out
    // or drawn.
    val bitmap = (image as? PolyImageBitmap)?.bitmap ?: return
    BlurredImage(bitmap, blurRadius, modifier, contentScale, alignment, alpha, colorFilter)
}
