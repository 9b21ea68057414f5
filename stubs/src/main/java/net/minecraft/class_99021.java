// Stand-in for Minecraft's entity render dispatcher (takes entities' render states and submits their models),
// for running the mod without the game. The callers reach it through the client's method_1561; the name is the
// stand-in's own.
package net.minecraft;

public class class_99021 {
    private final class_99003 livingRenderer = new class_99003();

    public class_99003 livingRenderer() { return livingRenderer; }

    /** The render state of [entity] at [partialTick]. */
    public class_99022 method_72977(class_1309 entity, float partialTick) {
        class_10042 state = livingRenderer.createRenderState();
        livingRenderer.extractRenderState(entity, state, partialTick, 0.0);
        return state;
    }

    /** Submits the model of [state] at [x], [y], [z] relative to [pose] to [collector]. */
    public void method_72976(class_99022 state, class_12075 camera, double x, double y, double z, class_4587 pose,
                             class_11659 collector) {
        if (!(state instanceof class_10042 living)) return;
        pose.push();
        pose.method_46416((float) x, (float) y, (float) z);
        livingRenderer.submit(living, pose, collector, camera);
        pose.pop();
    }
}
