// Stand-in for Minecraft's lighting setups (light directions the entity shaders read), for running the mod
// without the game (intermediary class_308).
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;
import org.joml.Vector3f;

public class class_308 implements AutoCloseable {
    private final Map<class_11274, GpuBuffer> buffers = new EnumMap<>(class_11274.class);

    /** Makes [entry]'s lights the ones shaders read. */
    public void method_71034(class_11274 entry) {
        GpuBuffer buffer = buffers.get(entry);
        if (buffer == null || buffer.isClosed()) {
            ByteBuffer data = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
            data.putFloat(entry.light0.x).putFloat(entry.light0.y).putFloat(entry.light0.z).putFloat(0f);
            data.putFloat(entry.light1.x).putFloat(entry.light1.y).putFloat(entry.light1.z).putFloat(0f).flip();
            buffer = RenderSystem.getDevice().createBuffer(() -> "Lighting " + entry, GpuBuffer.USAGE_UNIFORM, data);
            buffers.put(entry, buffer);
        }
        RenderSystem.setShaderLights(buffer.slice());
    }

    @Override
    public void close() {
        buffers.values().forEach(GpuBuffer::close);
        buffers.clear();
    }

    /** Lighting setups (intermediary class_308.class_11274). */
    public enum class_11274 {
        /** Lighting for an entity shown in the GUI: from the front, a little above. */
        field_60028(new Vector3f(0.2f, 1.0f, -1.0f).normalize(), new Vector3f(-0.2f, 1.0f, 0.0f).normalize());

        final Vector3f light0;
        final Vector3f light1;

        class_11274(Vector3f light0, Vector3f light1) {
            this.light0 = light0;
            this.light1 = light1;
        }
    }
}
