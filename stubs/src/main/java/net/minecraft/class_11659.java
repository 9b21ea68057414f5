// Stand-in for Minecraft's submit-node storage (models submitted for drawing until the feature dispatcher draws
// them), for running the mod without the game (intermediary class_11659).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

public class class_11659 {
    private final List<Submission> submissions = new ArrayList<>();

    /** A model waiting to be drawn: the render state, the pose it is drawn at and the camera. */
    public record Submission(class_10042 state, Matrix4f pose, class_12075 camera) {}

    public void submit(class_10042 state, Matrix4f pose, class_12075 camera) {
        submissions.add(new Submission(state, pose, camera));
    }

    public List<Submission> pending() { return List.copyOf(submissions); }

    /** Takes everything submitted. */
    public List<Submission> drain() {
        List<Submission> out = new ArrayList<>(submissions);
        submissions.clear();
        return out;
    }
}
