/*
 * Replaces Compose's desktop `loadImageBitmap` outright. The stream is read to its end, decoded by
 * `PolyBitmap` and wrapped as a `PolyImageBitmap`, and the original loader is never called.
 */
package org.melmevik.compose.minecraft.mixin.fixes;

import androidx.compose.ui.graphics.ImageBitmap;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.io.IOException;
import java.io.InputStream;

import org.melmevik.compose.backend.PolyImageBitmap;
import org.melmevik.compose.render.PolyBitmap;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Decodes Compose image resources with `PolyBitmap` instead of the stock loader.
 */
@Mixin(targets = "androidx/compose/ui/res/ImageResources_desktopKt", remap = false)
public class Mixin_ComposeImageResources {
    @WrapMethod(method = "loadImageBitmap")
    private static ImageBitmap polycompose$loadImageBitmap(InputStream inputStream, Operation<ImageBitmap> original) throws IOException {
        // `readAllBytes` consumes the stream but does not close it, so closing stays with the
        // caller.
        byte[] bytes = inputStream.readAllBytes();
        PolyBitmap bitmap = PolyBitmap.decode(bytes);
        // A failed decode becomes an IOException that carries the byte count, so callers never get
        // null.
        if (bitmap == null) throw new IOException("cannot decode image (" + bytes.length + " bytes)");
        return new PolyImageBitmap(bitmap);
    }
}
