// Stand-in for blaze3d's frame-rate limit tracker, for running the mod without the game: the limit the host sets,
// and the menu cap of 60 while a screen is open outside a world.
package com.mojang.blaze3d.platform;

import net.minecraft.class_310;

public class FramerateLimitTracker {
    private final class_310 client;
    private int framerateLimit;

    public FramerateLimitTracker(class_310 client, int framerateLimit) {
        this.client = client;
        this.framerateLimit = framerateLimit;
    }

    public void setFramerateLimit(int framerateLimit) { this.framerateLimit = framerateLimit; }

    /** The frame-rate cap for the next frame. */
    public int getFramerateLimit() {
        if (client.field_1687 == null && client.field_1755 != null) {
            return 60;
        }
        return framerateLimit;
    }
}
