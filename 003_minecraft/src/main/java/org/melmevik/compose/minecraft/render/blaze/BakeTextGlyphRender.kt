package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.class_382
import net.minecraft.class_4588
import org.joml.Matrix4f

/** TextRenderable.render lambda for a glyph handed to BakeTextVisitor: draws it through its source glyph. */
internal class BakeTextGlyphRender(private val glyph: class_382.class_10364) : (Matrix4f, class_4588, Int, Boolean) -> Unit {
    /**
     * Delegates to the source glyph from comp_3316, which gets this glyph back along with the
     * pose, consumer, light and gui flag.
     */
    override fun invoke(pose: Matrix4f, consumer: class_4588, light: Int, gui: Boolean) {
        glyph.comp_3316().method_65025(glyph, pose, consumer, light, gui)
    }
}
