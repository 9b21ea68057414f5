// Stand-in for Minecraft's screen (intermediary class_437), for running the mod without the game: the life cycle
// the client drives (open with a size, resize, render with background, input, close, removed) and the defaults a
// subclass falls back on.
package net.minecraft;

public abstract class class_437 {
    private static final class_2960 PANORAMA = class_2960.method_60656("textures/gui/title/background/panorama_0.png");

    private final class_2561 title;
    /** Width in GUI pixels. */
    public int field_22789;
    /** Height in GUI pixels. */
    public int field_22790;

    protected class_437(class_2561 title) { this.title = title; }

    public class_2561 getTitle() { return title; }

    /** Opens the screen at [width] x [height] GUI pixels; the client calls this from method_1507. */
    public final void openScreen(int width, int height) {
        field_22789 = width;
        field_22790 = height;
        method_25426();
    }

    /** Sets up the screen after its size is known. */
    protected void method_25426() {}

    /** The window was resized to [width] x [height] GUI pixels: takes the size and sets the screen up again. */
    public void method_25410(int width, int height) {
        field_22789 = width;
        field_22790 = height;
        method_25426();
    }

    /** Whether the game pauses while this screen is open. */
    public boolean method_25421() { return true; }

    /** Whether Escape closes this screen. */
    public boolean method_25422() { return true; }

    /** Draws the background, then the screen; the game renderer calls this every frame. */
    public final void renderWithBackground(class_332 ctx, int mouseX, int mouseY, float tickDelta) {
        method_25420(ctx, mouseX, mouseY, tickDelta);
        method_25394(ctx, mouseX, mouseY, tickDelta);
    }

    /** Draws the background: the panorama without a world, then blurs what is beneath. */
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float tickDelta) {
        if (class_310.method_1551().field_1687 == null) method_57728(ctx, tickDelta);
        ctx.method_71278();
    }

    /** Draws the title-screen panorama over the whole screen. */
    protected void method_57728(class_332 ctx, float tickDelta) {
        ctx.method_25290(class_10799.field_56883, PANORAMA, 0, 0, 0f, 0f, field_22789, field_22790, field_22789,
            field_22790);
    }

    /** Draws the screen's content. */
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float tickDelta) {}

    public boolean method_25402(class_11909 event, boolean doubleClick) { return false; }

    public boolean method_25406(class_11909 event) { return false; }

    public boolean method_25401(double x, double y, double scrollX, double scrollY) { return false; }

    public boolean method_25400(class_11905 event) { return false; }

    /** Escape closes the screen where method_25422 allows it. */
    public boolean method_25404(class_11908 event) {
        if (event.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    public boolean method_16803(class_11908 event) { return false; }

    /** Closes the screen: the client shows no screen. */
    public void method_25419() { class_310.method_1551().method_1507(null); }

    /** The screen was taken off the display. */
    public void method_25432() {}

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + title.getString() + "]"; }
}
