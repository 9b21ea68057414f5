// Stand-in for the game's text input manager (which owners want text input, e.g. a focused text field; text
// input is on while any does), for running the mod without the game. The newest game line has one
// (textInputManager, startTextInput, stopTextInput); the intermediary line of the parts does not, so class_99009,
// method_99010 (start) and method_99011 (stop) are the stand-in's own names.
package net.minecraft;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class class_99009 {
    private final Set<Object> owners = Collections.newSetFromMap(new IdentityHashMap<>());

    /** [owner] wants text input. */
    public synchronized void method_99010(Object owner) { owners.add(owner); }

    /** [owner] no longer wants text input. */
    public synchronized void method_99011(Object owner) { owners.remove(owner); }

    /** Whether text input is on: some owner wants it. */
    public synchronized boolean isActive() { return !owners.isEmpty(); }

    public synchronized Set<Object> owners() { return Set.copyOf(owners); }
}
