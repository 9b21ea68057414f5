// Stand-in for Minecraft's default player skins (intermediary class_1068), for running the mod without the
// game: a player without a skin of their own gets one of the default skins, picked from their id.
package net.minecraft;

import java.util.List;
import java.util.UUID;

public final class class_1068 {
    private static final List<class_99029> DEFAULTS = List.of(
        class_99029.of(class_2960.method_60656("textures/entity/player/wide/steve.png"), false),
        class_99029.of(class_2960.method_60656("textures/entity/player/slim/alex.png"), true));

    private class_1068() {}

    public static class_99029 method_4648(UUID id) {
        return DEFAULTS.get(Math.floorMod(id.hashCode(), DEFAULTS.size()));
    }
}
