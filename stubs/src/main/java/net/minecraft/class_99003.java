// Stand-in for Minecraft's living entity renderer (takes an entity's render state and submits its model), for
// running the mod without the game. The game names it LivingEntityRenderer; neither it nor its shouldShowName
// has an intermediary name in the parts, so class_99003 and method_99004 are the stand-in's own.
package net.minecraft;

import org.joml.Matrix4f;

public class class_99003 {
    /** Name tags show up to this distance (squared blocks). */
    private static final double NAME_TAG_RANGE_SQUARED = 64.0 * 64.0;

    /** Whether [entity] shows its name tag at [distanceSquared] from the camera: other players within range. */
    protected boolean method_99004(class_1309 entity, double distanceSquared) {
        class_310 client = class_310.method_1551();
        boolean self = client != null && client.field_1724 == entity;
        return !self && entity instanceof class_99011 && entity.getName() != null && distanceSquared < NAME_TAG_RANGE_SQUARED;
    }

    public class_10042 createRenderState() { return new class_10042(); }

    /** Fills [state] from [entity] as it is at [partialTick]. */
    public void extractRenderState(class_1309 entity, class_10042 state, float partialTick, double distanceSquared) {
        state.field_53329 = entity.getWidth();
        state.field_53330 = entity.getHeight();
        state.field_53446 = entity.bodyYaw;
        state.field_53447 = entity.headYaw;
        state.field_53448 = entity.headPitch;
        state.field_53453 = 1f;
        state.field_61820 = 0xF000F0;
        state.field_53337 = method_99004(entity, distanceSquared) ? entity.getName() : null;
        state.texture = entity instanceof class_99011 player
            ? player.method_52814().comp_1626().comp_3627()
            : class_99018.MISSING;
    }

    /** Submits the model of [state] at [pose]. */
    public void submit(class_10042 state, class_4587 pose, class_11659 collector, class_12075 camera) {
        collector.submit(state, new Matrix4f(pose.pose()), camera);
    }
}
