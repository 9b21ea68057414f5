// Stand-in for Minecraft's tracking item-stack render state (what an item resolves to for drawing, with an
// identity of the model parts it used), for running the mod without the game (intermediary class_11540).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_11540 {
    private final List<Object> identity = new ArrayList<>();
    private class_2960 texture;
    private boolean foil;
    private boolean animated;

    /** Clears the state before an item is resolved into it. */
    public void method_65605() {
        identity.clear();
        texture = null;
        foil = false;
        animated = false;
    }

    /** Adds a part of the model identity. */
    public void method_70946(Object element) { identity.add(element); }

    /** What identifies the resolved model; equal identities draw the same. */
    public Object method_72239() { return List.copyOf(identity); }

    /** Whether the resolved model changes over time. */
    public boolean method_70948() { return animated; }

    public void setAnimated(boolean animated) { this.animated = animated; }

    /** The texture the item is drawn with. */
    public class_2960 texture() { return texture; }

    public void setTexture(class_2960 texture) { this.texture = texture; }

    public boolean foil() { return foil; }

    public void setFoil(boolean foil) { this.foil = foil; }
}
