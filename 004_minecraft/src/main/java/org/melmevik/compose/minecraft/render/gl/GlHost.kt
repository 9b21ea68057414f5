package org.melmevik.compose.minecraft.render.gl

import net.minecraft.class_310

/** Whether the client's GUI-hidden option is set. */
fun guiHidden(): Boolean = class_310.method_1551().field_1690.field_99007
