// Stand-in for Minecraft's window (sizes, GUI scale, GLFW handle, held keys, refresh rate), for running the mod
// without the game (intermediary class_1041). Without a real window the handle is 0 and the host sets the sizes.
package net.minecraft;

import java.util.BitSet;

public class class_1041 {
    private final long handle;
    private int windowWidth;
    private int windowHeight;
    private int framebufferWidth;
    private int framebufferHeight;
    private int guiScale = 1;
    private int refreshRate = 60;
    private boolean focused = true;
    private final BitSet keysDown = new BitSet(512);
    private long framesShown;
    private Runnable resizeListener = () -> {};

    public class_1041(long handle, int windowWidth, int windowHeight, int framebufferWidth, int framebufferHeight) {
        this.handle = handle;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
    }

    /** The GLFW window handle, 0 where there is no window. */
    public long method_4490() { return handle; }

    public int method_4480() { return windowWidth; }

    public int method_4507() { return windowHeight; }

    public int method_4489() { return framebufferWidth; }

    public int method_4506() { return framebufferHeight; }

    public int method_4495() { return guiScale; }

    /** Framebuffer width in GUI pixels (rounded up). */
    public int method_4486() { return (framebufferWidth + guiScale - 1) / guiScale; }

    /** Framebuffer height in GUI pixels (rounded up). */
    public int method_4502() { return (framebufferHeight + guiScale - 1) / guiScale; }

    /** The monitor's refresh rate in Hz. */
    public int method_22092() { return refreshRate; }

    public void setRefreshRate(int refreshRate) { this.refreshRate = refreshRate; }

    /** Shows the finished frame (swaps buffers); counts it. */
    public void method_15998() { framesShown++; }

    public long framesShown() { return framesShown; }

    /** Resizes the window and its framebuffer; the client follows. */
    public void resize(int windowWidth, int windowHeight, int framebufferWidth, int framebufferHeight) {
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        resizeListener.run();
    }

    public void onResize(Runnable listener) { this.resizeListener = listener; }

    /**
     * Sets the GUI scale from the option: [requested] when it fits, else the largest scale that keeps the GUI at
     * least 320x240 (0 asks for that largest scale).
     */
    public int calculateScale(int requested) {
        int scale = 1;
        while (scale != requested && scale < framebufferWidth && scale < framebufferHeight
            && framebufferWidth / (scale + 1) >= 320 && framebufferHeight / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public void setGuiScale(int guiScale) { this.guiScale = Math.max(1, guiScale); }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isKeyDown(int key) { return key >= 0 && keysDown.get(key); }

    public void setKeyDown(int key, boolean down) {
        if (key >= 0) keysDown.set(key, down);
    }
}
