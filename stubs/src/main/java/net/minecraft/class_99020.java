// Stand-in for Minecraft's delta tracker (how far the game is between two client ticks), for running the mod
// without the game. The callers reach it through the client's method_61966; the name is the stand-in's own.
package net.minecraft;

public class class_99020 {
    /** Nanoseconds a client tick lasts (20 ticks a second). */
    public static final long TICK_NANOS = 50_000_000L;

    private long lastTickNanos = System.nanoTime();
    private boolean paused;
    private float pausedPartialTick;

    /** A tick ran now. */
    public void tick() { lastTickNanos = System.nanoTime(); }

    /** Freezes (or thaws) the game-time partial tick, as a paused game does. */
    public void setPaused(boolean paused) {
        if (paused && !this.paused) pausedPartialTick = realPartialTick();
        this.paused = paused;
    }

    private float realPartialTick() {
        return Math.min(1f, (System.nanoTime() - lastTickNanos) / (float) TICK_NANOS);
    }

    /** The part of a tick passed since the last one; with [realTime] false a paused game keeps its value. */
    public float method_60637(boolean realTime) {
        return !realTime && paused ? pausedPartialTick : realPartialTick();
    }
}
