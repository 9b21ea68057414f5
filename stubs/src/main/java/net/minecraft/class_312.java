// Stand-in for Minecraft's mouse handler (intermediary class_312), for running the mod without the game: keeps
// the pointer position (window coordinates) and sends buttons and wheel to the open screen in GUI coordinates.
package net.minecraft;

public class class_312 {
    private static final long DOUBLE_CLICK_NANOS = 250_000_000L;

    private final class_310 client;
    private double xpos;
    private double ypos;
    private int lastButton = -1;
    private long lastClickNanos;

    public class_312(class_310 client) { this.client = client; }

    public double method_1603() { return xpos; }

    public double method_1604() { return ypos; }

    /** The pointer moved to [x], [y] in window coordinates. */
    public void onMove(long window, double x, double y) {
        if (window != client.method_22683().method_4490()) return;
        xpos = x;
        ypos = y;
    }

    private double guiX() {
        class_1041 w = client.method_22683();
        return xpos * w.method_4486() / Math.max(1, w.method_4480());
    }

    private double guiY() {
        class_1041 w = client.method_22683();
        return ypos * w.method_4502() / Math.max(1, w.method_4507());
    }

    /** A button event: [action] 1 press, 0 release. */
    public void method_1601(long window, class_11910 button, int action) {
        if (window != client.method_22683().method_4490()) return;
        class_437 screen = client.field_1755;
        if (screen == null) return;
        class_11909 event = new class_11909(guiX(), guiY(), button);
        if (action == 1) {
            long now = System.nanoTime();
            boolean doubleClick = button.comp_4801() == lastButton && now - lastClickNanos < DOUBLE_CLICK_NANOS;
            lastButton = button.comp_4801();
            lastClickNanos = now;
            screen.method_25402(event, doubleClick);
        } else if (action == 0) {
            screen.method_25406(event);
        }
    }

    /** A wheel event; with discrete scrolling each event counts as one notch. */
    public void method_1598(long window, double x, double y) {
        if (window != client.method_22683().method_4490()) return;
        boolean discrete = client.field_1690.method_42439().method_41753();
        double sx = discrete ? Math.signum(x) : x;
        double sy = discrete ? Math.signum(y) : y;
        class_437 screen = client.field_1755;
        if (screen != null) screen.method_25401(guiX(), guiY(), sx, sy);
    }
}
