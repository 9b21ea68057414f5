// Stand-in for blaze3d's GL direct-state-access helper, for running the mod without the game: no GL; it hands
// out the framebuffer object names a device's textures attach to.
package com.mojang.blaze3d.opengl;

import java.util.concurrent.atomic.AtomicInteger;

public class DirectStateAccess {
    private final AtomicInteger nextFramebuffer = new AtomicInteger(1);

    /** A new framebuffer name. */
    public int createFrameBufferObject() { return nextFramebuffer.getAndIncrement(); }
}
