// Stand-in for Minecraft's resource manager (finds resources by id across the packs), for running the mod
// without the game (intermediary class_3300).
package net.minecraft;

import java.util.List;
import java.util.Optional;

public interface class_3300 {
    /** The resource [id] from the highest pack that has it. */
    Optional<class_3298> method_14486(class_2960 id);

    /** Every pack's copy of [id], lowest pack first. */
    List<class_3298> method_14489(class_2960 id);
}
