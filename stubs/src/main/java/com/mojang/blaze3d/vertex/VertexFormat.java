// Stand-in for blaze3d's vertex format (attribute layout, primitive modes and index types), for running the mod
// without the game.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int[] offsets = new int[8];
    private final int vertexSize;
    private final int mask;

    public VertexFormat(VertexFormatElement... elements) {
        this.elements = List.of(elements);
        java.util.Arrays.fill(offsets, -1);
        int offset = 0;
        int mask = 0;
        for (VertexFormatElement e : elements) {
            offsets[e.id()] = offset;
            offset += e.byteSize();
            mask |= e.mask();
        }
        this.vertexSize = offset;
        this.mask = mask;
    }

    public List<VertexFormatElement> getElements() { return elements; }

    public int getVertexSize() { return vertexSize; }

    /** Byte offset of [element] in a vertex, or -1 when this format does not carry it. */
    public int getOffset(VertexFormatElement element) { return offsets[element.id()]; }

    public int getElementsMask() { return mask; }

    public boolean contains(VertexFormatElement element) { return (mask & element.mask()) != 0; }

    @Override
    public String toString() { return "VertexFormat" + elements; }

    /** Index types (intermediary VertexFormat.class_5595). */
    public enum class_5595 {
        field_99101(2),
        field_99102(4);

        public final int bytes;

        class_5595(int bytes) { this.bytes = bytes; }

        /** The smallest index type that can address [vertexCount] vertices. */
        public static class_5595 least(int vertexCount) {
            return vertexCount > 0xFFFF ? field_99102 : field_99101;
        }
    }

    /** Primitive modes (intermediary VertexFormat.class_5596); only quads are drawn by the callers. */
    public enum class_5596 {
        /** Quads: four vertices a primitive, drawn as two triangles (six indices). */
        field_27382(4, 6);

        public final int primitiveLength;
        public final int indexLength;

        class_5596(int primitiveLength, int indexLength) {
            this.primitiveLength = primitiveLength;
            this.indexLength = indexLength;
        }

        public int indexCount(int vertices) { return vertices / primitiveLength * indexLength; }
    }
}
