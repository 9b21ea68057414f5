// Stand-in for Minecraft's living entity (intermediary class_1309), for running the mod without the game: an
// id, a name, a size and where it looks.
package net.minecraft;

import java.util.UUID;

public class class_1309 {
    private final UUID uuid;
    private class_2561 name;
    private float width;
    private float height;
    public float bodyYaw;
    public float headYaw;
    public float headPitch;

    public class_1309(UUID uuid, class_2561 name, float width, float height) {
        this.uuid = uuid;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public UUID method_5667() { return uuid; }

    public class_2561 getName() { return name; }

    public void setName(class_2561 name) { this.name = name; }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
