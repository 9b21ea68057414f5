// Stand-in for Minecraft's player skin (the textures a player is drawn with), for running the mod without the
// game. The callers reach it through players and the default skins; the name is the stand-in's own.
package net.minecraft;

public record class_99029(class_99030 comp_1626, boolean slim) {
    public static class_99029 of(class_2960 body, boolean slim) { return new class_99029(new class_99030(body), slim); }
}
