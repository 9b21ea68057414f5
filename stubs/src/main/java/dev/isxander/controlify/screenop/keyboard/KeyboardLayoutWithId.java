// Stand-in for Controlify's keyboard layout (rows of keys), for running the mod without the game.
package dev.isxander.controlify.screenop.keyboard;

import java.util.List;
import net.minecraft.class_2960;

public record KeyboardLayoutWithId(class_2960 id, List<String> rows) {}
