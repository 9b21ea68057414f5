// Stand-in for Minecraft's in-game HUD (the chat and the HUD layers drawn each frame), for running the mod
// without the game. The callers reach it as the client's field_1705; the name is the stand-in's own.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class class_99015 {
    private final class_99016 chat = new class_99016();
    private final List<BiConsumer<class_332, Float>> layers = new CopyOnWriteArrayList<>();

    public class_99016 method_1743() { return chat; }

    /** Adds a HUD layer drawn every frame (unless the GUI is hidden), in the order added. */
    public void addLayer(BiConsumer<class_332, Float> layer) { layers.add(layer); }

    public void removeLayer(BiConsumer<class_332, Float> layer) { layers.remove(layer); }

    /** Draws the HUD layers. */
    public void render(class_332 graphics, float partialTick) {
        for (BiConsumer<class_332, Float> layer : layers) layer.accept(graphics, partialTick);
    }
}
