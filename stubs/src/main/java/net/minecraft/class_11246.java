// Stand-in for Minecraft's GUI render state (intermediary class_11246), for running the mod without the game:
// keeps what a frame's GUI submits (geometry elements, items, text, pictures) in order, in strata (a blur may sit
// beneath one) of nodes: an area that overlaps the last area placed on a node goes to a new node above it, so
// draw order holds while the rest can be batched. The GUI renderer reads it; reset clears it for the next frame.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_11246 {
    /** Index of the stratum a blur is drawn beneath, Integer.MAX_VALUE when there is none this frame. */
    private int field_60314 = Integer.MAX_VALUE;
    /** The area last placed on the current node, or null. */
    private class_8030 field_60455;
    private class_99038 current;
    private final List<List<class_99038>> strata = new ArrayList<>();

    public class_11246() { reset(); }

    /** Clears everything submitted; the next submission starts the first stratum again. */
    public void reset() {
        strata.clear();
        strata.add(new ArrayList<>());
        current = new class_99038(0);
        strata.get(0).add(current);
        field_60314 = Integer.MAX_VALUE;
        field_60455 = null;
    }

    /**
     * Places [area] among what was submitted: when it overlaps the area last placed on the current node, a new node
     * is opened above first. Returns false when the area covers nothing (it then stays on the current node).
     */
    public boolean method_71531(class_11384 area) {
        class_8030 bounds = area.comp_4274();
        if (bounds == null) return false;
        if (field_60455 != null && field_60455.overlaps(bounds)) method_71067();
        field_60455 = bounds;
        return true;
    }

    /** Opens a new node above the current one. */
    public void method_71067() {
        List<class_99038> stratum = strata.get(strata.size() - 1);
        current = new class_99038(strata.size() - 1);
        stratum.add(current);
    }

    /** Opens a new stratum: what follows is drawn above everything so far. */
    public void nextStratum() {
        List<class_99038> stratum = new ArrayList<>();
        strata.add(stratum);
        current = new class_99038(strata.size() - 1);
        stratum.add(current);
        field_60455 = null;
    }

    /** Puts the frame's blur beneath the current stratum; there may be only one per frame. */
    public void method_71299() {
        if (field_60314 != Integer.MAX_VALUE) throw new IllegalStateException("Can only blur once per frame");
        field_60314 = strata.size() - 1;
    }

    public int blurStratum() { return field_60314; }

    public void method_70919(class_11244 element) {
        method_71531(element);
        current.elements.add(element);
    }

    public void method_70920(class_11245 item) {
        method_71531(item);
        current.items.add(item);
    }

    public void method_70921(class_11247 text) {
        method_71531(text);
        current.texts.add(text);
    }

    public void method_70922(class_11256 picture) {
        method_71531(picture);
        current.pictures.add(picture);
    }

    /** The strata, bottom first; each is its nodes, bottom first. */
    public List<List<class_99038>> strata() {
        List<List<class_99038>> out = new ArrayList<>();
        for (List<class_99038> s : strata) out.add(Collections.unmodifiableList(s));
        return Collections.unmodifiableList(out);
    }

    /** How many things were submitted since the last reset. */
    public int submittedCount() {
        int n = 0;
        for (List<class_99038> s : strata) {
            for (class_99038 node : s) n += node.elements.size() + node.items.size() + node.texts.size() + node.pictures.size();
        }
        return n;
    }

    /** One node of a stratum (the game's intermediary name is not in the parts; class_99038 is the stand-in's). */
    public static final class class_99038 {
        public final int stratum;
        public final List<class_11244> elements = new ArrayList<>();
        public final List<class_11245> items = new ArrayList<>();
        public final List<class_11247> texts = new ArrayList<>();
        public final List<class_11256> pictures = new ArrayList<>();

        class_99038(int stratum) { this.stratum = stratum; }
    }
}
