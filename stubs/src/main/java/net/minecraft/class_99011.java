// Stand-in for Minecraft's player (a living entity with a profile, a skin and item cooldowns), for running the
// mod without the game. The callers reach it through the level and the client; the name is the stand-in's own.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_99011 extends class_1309 {
    private final GameProfile profile;
    private class_99029 skin;
    private final class_99014 cooldowns = new class_99014();

    public class_99011(GameProfile profile, class_99029 skin) {
        super(profile.id(), class_2561.method_43470(profile.name()), 0.6f, 1.8f);
        this.profile = profile;
        this.skin = skin != null ? skin : class_1068.method_4648(profile.id());
    }

    public GameProfile getGameProfile() { return profile; }

    public class_99014 method_7357() { return cooldowns; }

    public class_99029 method_52814() { return skin; }

    public void setSkin(class_99029 skin) { this.skin = skin; }
}
