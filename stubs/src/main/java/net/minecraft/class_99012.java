// Stand-in for Minecraft's local player (the player this client controls, with its movement input), for
// running the mod without the game. The callers reach it as the client's field_1724; the name is the
// stand-in's own.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_99012 extends class_99011 {
    /** The movement input; mods may replace it with their own. */
    public class_99013 field_3913 = new class_99013();

    public class_99012(GameProfile profile, class_99029 skin) { super(profile, skin); }

    public void tick() {
        field_3913.tick();
        method_7357().tick();
    }
}
