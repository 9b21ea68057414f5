/*
 * Replaces Compose's desktop loadImageBitmap so that every resource image is decoded by PolyBitmap
 * and wrapped as a PolyImageBitmap; the original loader is never called.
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

@Mixin(targets = "androidx.compose.ui.res.ImageResources_desktopKt", remap = false)
public class Mixin_ComposeImageResources {

    @WrapMethod(method = "loadImageBitmap")
    private static ImageBitmap polycompose$loadImageBitmap(InputStream inputStream, Operation<ImageBitmap> original) throws IOException {
        // The whole stream is read into memory because PolyBitmap.decode works on a byte array.
        byte[] bytes = inputStream.readAllBytes();
        PolyBitmap bitmap = PolyBitmap.decode(bytes);
        // A null result from decode becomes an IOException that carries the byte count.
        if (bitmap == null) throw new IOException("cannot decode image (" + bytes.length + " bytes)");
        return new PolyImageBitmap(bitmap);
    }
}
