// Stand-in for Minecraft's client connection to a server (player list, command sending), for running the mod
// without the game. The game names this ClientPacketListener; no intermediary name of it is in the parts, so
// class_99001 (and method_99002 for sending a command) are the stand-in's own. Commands sent are kept.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_99001 {
    private final Map<UUID, class_99028> playerInfo = new ConcurrentHashMap<>();
    private final List<String> sentCommands = new ArrayList<>();

    public void addPlayer(GameProfile profile, class_99029 skin) {
        playerInfo.put(profile.id(), new class_99028(profile, skin));
    }

    /** The player list entry for [id], or null. */
    public class_99028 method_2871(UUID id) { return playerInfo.get(id); }

    /** Sends the chat command [command] (without the leading slash) to the server. */
    public void method_99002(String command) { sentCommands.add(command); }

    /** The commands that reached the server, oldest first. */
    public List<String> sentCommands() { return sentCommands; }
}
