// Stand-in for Controlify's dual input (keyboard and controller movement at once), for running the mod without
// the game: a key held on either counts.
package dev.isxander.controlify.ingame;

import net.minecraft.class_10185;
import net.minecraft.class_99013;

public class DualInput extends class_99013 {
    private final class_99013 first;
    private final class_99013 second;

    public DualInput(class_99013 first, class_99013 second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void tick() {
        first.tick();
        second.tick();
        class_10185 a = first.field_54155;
        class_10185 b = second.field_54155;
        field_54155 = new class_10185(a.comp_3159() || b.comp_3159(), a.comp_3160() || b.comp_3160(),
            a.comp_3161() || b.comp_3161(), a.comp_3162() || b.comp_3162(), a.comp_3163() || b.comp_3163(),
            a.comp_3164() || b.comp_3164(), a.comp_3165() || b.comp_3165());
    }
}
