// Stand-in for Controlify's binding context (where a binding acts), for running the mod without the game.
package dev.isxander.controlify.bindings;

import net.minecraft.class_2960;

public record BindContext(class_2960 id) {
    public static final BindContext IN_GAME = new BindContext(class_2960.method_60655("controlify", "in_game"));
    public static final BindContext SCREEN = new BindContext(class_2960.method_60655("controlify", "screen"));
}
