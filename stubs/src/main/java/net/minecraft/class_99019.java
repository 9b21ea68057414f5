// Stand-in for Minecraft's signed-in user (name and profile id), for running the mod without the game. The
// callers reach it through the client's method_1548; the name is the stand-in's own.
package net.minecraft;

import java.util.UUID;

public record class_99019(String name, UUID id) {
    /** The profile id. */
    public UUID method_44717() { return id; }
}
