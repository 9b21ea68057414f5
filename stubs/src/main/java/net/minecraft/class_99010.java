// Stand-in for Minecraft's client level (the world the client shows: its players), for running the mod without
// the game. The callers reach it as the client's field_1687; the name is the stand-in's own.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_99010 {
    private final List<class_99011> players = new CopyOnWriteArrayList<>();

    public void addPlayer(class_99011 player) { players.add(player); }

    public void removePlayer(class_99011 player) { players.remove(player); }

    public List<class_99011> players() { return players; }

    /** The player with [id] in this level, or null. */
    public class_99011 method_18470(UUID id) {
        for (class_99011 p : players) if (p.method_5667().equals(id)) return p;
        return null;
    }
}
