// Stand-in for blaze3d's shader stage type, for running the mod without the game.
package com.mojang.blaze3d.shaders;

public enum ShaderType {
    VERTEX,
    FRAGMENT
}
