/*
 * Mixin applies this interface to C_63022874, so callers can cast an instance to it and read two
 * of its private fields without reflection.
 */
package org.melmevik.compose.minecraft.mixin.render;

import net.minecraft.unmapped.C_63022874;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link C_63022874}'s upload flag and downloader thread.
 */
@Mixin(C_63022874.class)
public interface HttpTextureAccessor {

    @Accessor("f_00721077")
    boolean polycompose$isUploaded();

    @Accessor("f_60122030")
    Thread polycompose$getDownloader();
}
