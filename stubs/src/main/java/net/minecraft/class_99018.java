// Stand-in for Minecraft's texture manager (textures by id; unknown ids load a PNG through the resource
// manager), for running the mod without the game. The callers reach it through the client; the name is the
// stand-in's own.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class class_99018 implements AutoCloseable {
    public static final class_2960 MISSING = class_2960.method_60656("missingno");

    private final class_3300 resources;
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    public class_99018(class_3300 resources) { this.resources = resources; }

    /** The texture registered at [id]; loads it from the resources first, or the missing texture when it has none. */
    public class_1044 method_4619(class_2960 id) {
        class_1044 texture = textures.get(id);
        if (texture != null) return texture;
        class_1044 loaded = load(id);
        method_4616(id, loaded);
        return loaded;
    }

    /** Registers [texture] at [id], closing the one it replaces. */
    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(class_2960 id) {
        class_1044 old = textures.remove(id);
        if (old != null) old.close();
    }

    public Map<class_2960, class_1044> registered() { return textures; }

    private class_1044 load(class_2960 id) {
        Optional<class_3298> resource = resources.method_14486(id);
        if (resource.isPresent()) {
            try (InputStream in = resource.get().method_14482()) {
                return new class_1043(id::toString, class_1011.method_49277(in.readAllBytes()));
            } catch (IOException e) {
                // falls through to the missing texture
            }
        }
        return missing();
    }

    private class_1044 missing() {
        class_1011 image = new class_1011(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) image.setPixel(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
        }
        return new class_1043(MISSING::toString, image);
    }

    @Override
    public void close() {
        textures.values().forEach(class_1044::close);
        textures.clear();
    }
}
