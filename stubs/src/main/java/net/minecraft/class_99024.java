// Stand-in for Minecraft's buffer source (collects immediate-mode geometry until a batch ends), for running the
// mod without the game. The callers reach it through the render buffers; the name is the stand-in's own. Nothing
// here draws immediate geometry, so ending a batch only counts.
package net.minecraft;

public class class_99024 {
    private long batchesEnded;

    /** Draws everything collected. */
    public void method_22993() { batchesEnded++; }

    public long batchesEnded() { return batchesEnded; }
}
