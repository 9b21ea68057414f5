// Stand-in for Controlify's handle on a vanilla key mapping (lets it press the key), for running the mod without
// the game.
package dev.isxander.controlify.bindings;

import net.minecraft.class_304;

public interface KeyMappingHandle {
    void controlify$setPressed(boolean pressed);

    /** The handle of [mapping]. */
    static KeyMappingHandle of(class_304 mapping) {
        return pressed -> {
            if (pressed && !mapping.isDown()) class_304.click(mapping.getKey().getValue());
            mapping.setDown(pressed);
        };
    }
}
