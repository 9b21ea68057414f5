// Stand-in for Minecraft's GPU sampler (filtering and edge addressing of a bound texture), for running the mod
// without the game (intermediary class_12137).
package net.minecraft;

import com.mojang.blaze3d.textures.FilterMode;

public record class_12137(FilterMode filter, boolean repeat) {}
