// Stand-in for Minecraft's GUI graphics (intermediary class_332), for running the mod without the game: draw
// calls become render states submitted to its GUI render state (field_59826), with the current pose and scissor.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

public class class_332 {
    /** Where everything drawn goes. */
    public final class_11246 field_59826;
    private final class_310 client;
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<class_8030> scissors = new ArrayDeque<>();

    public class_332(class_310 client, class_11246 state, int guiWidth, int guiHeight) {
        this.client = client;
        this.field_59826 = state;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    /** The pose every draw is mapped by. */
    public Matrix3x2fStack method_51448() { return pose; }

    /** Clips what follows to [x0], [y0] .. [x1], [y1] (mapped by the pose, within the current clip). */
    public void method_44379(int x0, int y0, int x1, int y1) {
        class_8030 area = new class_8030(x0, y0, x1 - x0, y1 - y0).method_71523(pose);
        class_8030 top = scissors.peek();
        if (top != null) {
            class_8030 inside = top.method_49701(area);
            area = inside != null ? inside : new class_8030(area.method_49620(), area.method_49618(), 0, 0);
        }
        scissors.push(area);
    }

    /** Ends the clip method_44379 started. */
    public void method_44380() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /** The current clip, or null. */
    public class_8030 scissor() { return scissors.peek(); }

    /** Draws [stack] in the 16x16 cell at [x], [y]. */
    public void method_51427(class_1799 stack, int x, int y) {
        if (stack.method_7960()) return;
        class_11540 state = new class_11540();
        client.method_65386().method_65598(state, stack, class_811.field_4317, client.field_1687, client.field_1724, 0);
        field_59826.method_70920(new class_11245(stack.method_7909().toString(), new Matrix3x2f(pose), state, x, y, scissor()));
    }

    /** Draws [text] at [x], [y] in [color] (ARGB; nothing when fully transparent). */
    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0) return;
        field_59826.method_70921(new class_11247(font, text, new Matrix3x2f(pose), x, y, color, 0, shadow, scissor()));
    }

    public void method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        method_51430(font, text.visualOrder(), x, y, color, shadow);
    }

    /**
     * Draws the part of [texture] at [u], [v] (in texels of a [textureWidth] x [textureHeight] texture), [width] x
     * [height] texels, at [x], [y] with [pipeline].
     */
    public void method_25290(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width,
                             int height, int textureWidth, int textureHeight) {
        class_1044 tex = client.method_1531().method_4619(texture);
        class_11231 setup = class_11231.method_70900(tex.method_71659(),
            RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
        quad(pipeline, setup, x, y, x + width, y + height, u / textureWidth, (u + width) / textureWidth,
            v / textureHeight, (v + height) / textureHeight, -1);
    }

    /** Fills [x0], [y0] .. [x1], [y1] with [argb]. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        quad(class_10799.GUI, class_11231.NO_TEXTURE, x0, y0, x1, y1, 0f, 0f, 0f, 0f, argb);
    }

    private void quad(RenderPipeline pipeline, class_11231 setup, float x0, float y0, float x1, float y1, float u0,
                      float u1, float v0, float v1, int color) {
        Matrix3x2f at = new Matrix3x2f(pose);
        class_8030 scissor = scissor();
        class_8030 bounds = new class_8030((int) Math.floor(x0), (int) Math.floor(y0),
            (int) Math.ceil(x1) - (int) Math.floor(x0), (int) Math.ceil(y1) - (int) Math.floor(y0)).method_71523(at);
        if (scissor != null) bounds = scissor.method_49701(bounds);
        field_59826.method_70919(new Quad(pipeline, setup, at, x0, y0, x1, y1, u0, u1, v0, v1, color, scissor, bounds));
    }

    /** Draws what follows above everything drawn so far. */
    public void method_71048() { field_59826.nextStratum(); }

    /** Blurs what is beneath the current stratum (once a frame). */
    public void method_71278() { field_59826.method_71299(); }

    /** A textured or filled rectangle. */
    public record Quad(RenderPipeline comp_4055, class_11231 comp_4056, Matrix3x2f pose, float x0, float y0, float x1,
                       float y1, float u0, float u1, float v0, float v1, int color, class_8030 comp_4069,
                       class_8030 comp_4274) implements class_11244 {
        @Override
        public void method_70917(class_4588 consumer) {
            consumer.method_70815(pose, x0, y0).method_22913(u0, v0).method_39415(color);
            consumer.method_70815(pose, x0, y1).method_22913(u0, v1).method_39415(color);
            consumer.method_70815(pose, x1, y1).method_22913(u1, v1).method_39415(color);
            consumer.method_70815(pose, x1, y0).method_22913(u1, v0).method_39415(color);
        }
    }
}
