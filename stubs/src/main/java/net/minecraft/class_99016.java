// Stand-in for Minecraft's chat (the messages shown in the chat box), for running the mod without the game. The
// callers reach it through the HUD's method_1743; the name is the stand-in's own. Every message is kept.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_99016 {
    private final List<class_2561> messages = new CopyOnWriteArrayList<>();

    /** Adds [message] to the chat. */
    public void method_1812(class_2561 message) { messages.add(message); }

    /** The messages added, oldest first. */
    public List<class_2561> messages() { return messages; }

    public void clear() { messages.clear(); }
}
