// Stand-in for Minecraft's player list entry (a player's profile and skin as the server announced them), for
// running the mod without the game. The callers reach it through the connection; the name is the stand-in's own.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_99028 {
    private final GameProfile profile;
    private class_99029 skin;

    public class_99028(GameProfile profile, class_99029 skin) {
        this.profile = profile;
        this.skin = skin != null ? skin : class_1068.method_4648(profile.id());
    }

    public GameProfile getProfile() { return profile; }

    public class_99029 method_52810() { return skin; }

    public void setSkin(class_99029 skin) { this.skin = skin; }
}
