package org.melmevik.compose.minecraft.compat.controlify

import dev.isxander.controlify.api.vmousesnapping.SnapPoint
import java.util.function.Consumer
import kotlin.math.min
import org.melmevik.compose.minecraft.screen.ComposeScreen

/**
 * Contributes a virtual-mouse snap point for every composed controller target that exposed its
 * bounds.
 */
internal object ComposeSnapPoints : ScreenControllerSupport {
    private const val SNAP_PADDING = 10

    override fun collectSnapPoints(screen: ComposeScreen, consumer: Consumer<Any>) {
        // Target bounds are in scene pixels; snap points are scaled into GUI units.
        val scale = screen.guiUnitsPerScenePixel
        screen.controllerTargets { bounds ->
            val center = bounds.center
            // The smaller side sets the radius; a 40×20 scene-pixel target at scale 0.5 gives 5,
            // or 15 after padding.
            val radius = (min(bounds.width, bounds.height) * scale / 2f)
            // toInt truncates fractional GUI coordinates and radius.
            consumer.accept(SnapPoint((center.x * scale).toInt(), (center.y * scale).toInt(), radius.toInt() + SNAP_PADDING))
        }
    }
}
