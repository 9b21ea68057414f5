// Stand-in for Minecraft's item cooldowns of a player, for running the mod without the game. The callers reach
// it through the player; the name is the stand-in's own. The host starts cooldowns; client ticks advance them.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_99014 {
    private final Map<class_1792, int[]> cooldowns = new HashMap<>();
    private int tick;

    /** Puts [item] on cooldown for [ticks] client ticks. */
    public void addCooldown(class_1792 item, int ticks) { cooldowns.put(item, new int[] {tick, tick + ticks}); }

    public void tick() {
        tick++;
        cooldowns.values().removeIf(c -> c[1] <= tick);
    }

    /** The part of the cooldown of [stack]'s item still to run, 1 just started .. 0 over. */
    public float method_7905(class_1799 stack, float partialTick) {
        int[] c = cooldowns.get(stack.method_7909());
        if (c == null) return 0f;
        float total = c[1] - c[0];
        float left = c[1] - (tick + partialTick);
        return Math.max(0f, Math.min(1f, left / total));
    }
}
