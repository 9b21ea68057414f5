package org.melmevik.compose.minecraft.render.gl

import net.minecraft.client.Minecraft

/** Whether the client's GUI-hidden option is set. */
fun guiHidden(): Boolean = Minecraft.m_20213497().f_58088711.f_06955029
