// Stand-in for Minecraft's chat click event (intermediary class_2558), for running the mod without the game.
package net.minecraft;

import java.nio.file.Path;

public interface class_2558 {
    /** Opens a file or folder when clicked (intermediary class_2558.class_10607). */
    record class_10607(Path path) implements class_2558 {}
}
