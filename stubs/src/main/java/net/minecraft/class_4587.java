// Stand-in for Minecraft's 3D pose stack (intermediary class_4587), for running the mod without the game.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class class_4587 {
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public class_4587() { stack.push(new Matrix4f()); }

    /** The current pose. */
    public Matrix4f pose() { return stack.peek(); }

    public void method_46416(float x, float y, float z) { stack.peek().translate(x, y, z); }

    public void method_22905(float x, float y, float z) { stack.peek().scale(x, y, z); }

    public void method_22907(Quaternionfc rotation) { stack.peek().rotate(rotation); }

    public void push() { stack.push(new Matrix4f(stack.peek())); }

    public void pop() {
        if (stack.size() == 1) throw new IllegalStateException("Pose stack underflow");
        stack.pop();
    }
}
