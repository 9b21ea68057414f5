// Stand-in for Minecraft's sampler cache (one shared sampler per filter and addressing), for running the mod
// without the game. The callers reach it through RenderSystem.getSamplerCache(); the name is the stand-in's own.
package net.minecraft;

import com.mojang.blaze3d.textures.FilterMode;
import java.util.EnumMap;
import java.util.Map;

public final class class_99034 {
    private final Map<FilterMode, class_12137> clamped = new EnumMap<>(FilterMode.class);
    private final Map<FilterMode, class_12137> repeated = new EnumMap<>(FilterMode.class);

    /** The sampler that clamps to the texture's edge. */
    public class_12137 method_75294(FilterMode filter) {
        return clamped.computeIfAbsent(filter, f -> new class_12137(f, false));
    }

    /** The sampler that repeats the texture. */
    public class_12137 method_75297(FilterMode filter) {
        return repeated.computeIfAbsent(filter, f -> new class_12137(f, true));
    }
}
