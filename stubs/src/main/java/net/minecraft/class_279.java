// Stand-in for Minecraft's post-effect chain (passes run over a target, e.g. the GUI blur), for running the mod
// without the game (intermediary class_279).
package net.minecraft;

import java.util.List;

public class class_279 implements AutoCloseable {
    /** The id of the main target a chain may write to. */
    public static final class_2960 field_53104 = class_2960.method_60656("main");

    private final List<class_283> field_1497;

    public class_279(List<class_283> passes) { this.field_1497 = passes; }

    public List<class_283> passes() { return field_1497; }

    /** Runs every pass over [target], in order. */
    public void process(class_276 target) {
        for (class_283 pass : field_1497) pass.draw(target.method_71639(), target.method_71639());
    }

    @Override
    public void close() { field_1497.forEach(class_283::close); }
}
