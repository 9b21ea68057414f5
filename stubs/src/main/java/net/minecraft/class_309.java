// Stand-in for Minecraft's keyboard handler (intermediary class_309), for running the mod without the game: key
// and character events of the game window go to the open screen, or to the key mappings when none is open.
package net.minecraft;

public class class_309 {
    private final class_310 client;

    public class_309(class_310 client) { this.client = client; }

    /** A key event: [action] 1 press, 0 release, 2 repeat. */
    public void method_1466(long window, int action, class_11908 event) {
        class_1041 w = client.method_22683();
        if (window != w.method_4490()) return;
        int key = event.comp_4795();
        w.setKeyDown(key, action != 0);
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (action == 1 || action == 2) screen.method_25404(event);
            else if (action == 0) screen.method_16803(event);
            return;
        }
        class_304.set(key, action != 0);
        if (action == 1) class_304.click(key);
    }

    /** A typed character. */
    public void method_1457(long window, class_11905 event) {
        if (window != client.method_22683().method_4490()) return;
        class_437 screen = client.field_1755;
        if (screen != null) screen.method_25400(event);
    }
}
