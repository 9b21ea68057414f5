// Stand-in for blaze3d's texture filter mode, for running the mod without the game.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
