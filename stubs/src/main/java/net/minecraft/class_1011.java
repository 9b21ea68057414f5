// Stand-in for Minecraft's native image (RGBA pixels in native memory), for running the mod without the game
// (intermediary class_1011). Pixels are stored R, G, B, A bytes, row by row from the top.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.lwjgl.system.MemoryUtil;

public final class class_1011 implements AutoCloseable {
    private final class_1012 format;
    private final int width;
    private final int height;
    private long pixels;

    public class_1011(int width, int height, boolean zeroed) { this(class_1012.field_4997, width, height, zeroed); }

    public class_1011(class_1012 format, int width, int height, boolean zeroed) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        long size = (long) width * height * format.components;
        this.pixels = zeroed ? MemoryUtil.nmemCalloc(1L, size) : MemoryUtil.nmemAlloc(size);
        if (pixels == 0L) throw new OutOfMemoryError("Could not allocate " + size + " bytes for an image");
    }

    /** Decodes a PNG (or another format ImageIO reads) into an RGBA image. */
    public static class_1011 method_49277(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("Not an image (" + bytes.length + " bytes)");
        class_1011 out = new class_1011(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) out.setPixel(x, y, image.getRGB(x, y));
        }
        return out;
    }

    public class_1012 format() { return format; }

    public int method_4307() { return width; }

    public int method_4323() { return height; }

    /** Address of the first pixel. */
    public long method_67769() {
        check();
        return pixels;
    }

    /** The pixel at [x], [y] as ARGB. */
    public int method_61940(int x, int y) {
        long p = address(x, y);
        int r = MemoryUtil.memGetByte(p) & 0xFF;
        int g = MemoryUtil.memGetByte(p + 1) & 0xFF;
        int b = MemoryUtil.memGetByte(p + 2) & 0xFF;
        int a = MemoryUtil.memGetByte(p + 3) & 0xFF;
        return a << 24 | r << 16 | g << 8 | b;
    }

    /** Sets the pixel at [x], [y] from ARGB. */
    public void setPixel(int x, int y, int argb) {
        long p = address(x, y);
        MemoryUtil.memPutByte(p, (byte) (argb >> 16));
        MemoryUtil.memPutByte(p + 1, (byte) (argb >> 8));
        MemoryUtil.memPutByte(p + 2, (byte) argb);
        MemoryUtil.memPutByte(p + 3, (byte) (argb >>> 24));
    }

    public void fill(int argb) {
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) setPixel(x, y, argb);
    }

    private long address(int x, int y) {
        check();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        return pixels + ((long) y * width + x) * format.components;
    }

    private void check() {
        if (pixels == 0L) throw new IllegalStateException("Image is closed");
    }

    @Override
    public void close() {
        if (pixels != 0L) MemoryUtil.nmemFree(pixels);
        pixels = 0L;
    }

    /** Pixel formats (intermediary class_1011.class_1012). */
    public enum class_1012 {
        /** Red, green, blue, alpha: a byte each. */
        field_4997(4);

        public final int components;

        class_1012(int components) { this.components = components; }
    }
}
