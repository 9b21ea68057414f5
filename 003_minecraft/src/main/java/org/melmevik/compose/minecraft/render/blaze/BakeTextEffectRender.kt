/*
 * Wraps a glyph and one of its effects as the draw function that BakeTextVisitor hands to
 * TextRenderable for that effect.
 */
package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.class_382
import net.minecraft.class_4588
import org.joml.Matrix4f

/** TextRenderable.render lambda for a glyph effect handed to BakeTextVisitor. */
internal class BakeTextEffectRender(private val glyph: class_382, private val effect: class_382.class_328) : (Matrix4f, class_4588, Int, Boolean) -> Unit {
    override fun invoke(pose: Matrix4f, consumer: class_4588, light: Int, gui: Boolean) {
        // Passes every argument through unchanged, so method_22944 does all of the drawing.
        glyph.method_22944(effect, pose, consumer, light, gui)
    }
}
