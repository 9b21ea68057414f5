// Stand-in for blaze3d's stock vertex formats, for running the mod without the game.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat EMPTY = new VertexFormat();
    public static final VertexFormat POSITION = new VertexFormat(VertexFormatElement.POSITION);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(VertexFormatElement.POSITION, VertexFormatElement.COLOR);
    public static final VertexFormat POSITION_TEX_COLOR =
        new VertexFormat(VertexFormatElement.POSITION, VertexFormatElement.UV0, VertexFormatElement.COLOR);
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat(
        VertexFormatElement.POSITION, VertexFormatElement.COLOR, VertexFormatElement.UV0, VertexFormatElement.UV2);
    public static final VertexFormat NEW_ENTITY = new VertexFormat(
        VertexFormatElement.POSITION, VertexFormatElement.COLOR, VertexFormatElement.UV0, VertexFormatElement.UV1,
        VertexFormatElement.UV2, VertexFormatElement.NORMAL);

    private DefaultVertexFormat() {}
}
