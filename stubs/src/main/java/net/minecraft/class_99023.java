// Stand-in for Minecraft's render buffers (the shared buffer sources), for running the mod without the game.
// The callers reach it through the client's method_22940; the name is the stand-in's own.
package net.minecraft;

public class class_99023 {
    private final class_99024 bufferSource = new class_99024();

    public class_99024 method_23000() { return bufferSource; }
}
