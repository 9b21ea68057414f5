// Stand-in for Minecraft's item model resolver (turns an item stack into its render state), for running the mod
// without the game. The callers reach it through the client's method_65386; the name is the stand-in's own.
// An item draws its texture assets/<namespace>/textures/item/<path>.png; animated items are the ones the host
// names.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_99026 {
    private final Set<class_2960> animated = ConcurrentHashMap.newKeySet();

    /** Marks the item [id] as animated (its model changes over time). */
    public void markAnimated(class_2960 id) { animated.add(id); }

    /** Resolves [stack] shown in [context] into [state]. */
    public void method_65598(class_11540 state, class_1799 stack, class_811 context, class_99010 level,
                             class_1309 entity, int seed) {
        state.method_65605();
        if (stack.method_7960()) return;
        class_2960 id = stack.method_7909().method_63680();
        class_2960 texture = class_2960.method_60655(id.method_12836(), "textures/item/" + id.method_12832() + ".png");
        state.setTexture(texture);
        state.setFoil(stack.method_7958());
        state.setAnimated(animated.contains(id));
        state.method_70946(texture);
        state.method_70946(context);
        state.method_70946(stack.method_7958());
    }
}
