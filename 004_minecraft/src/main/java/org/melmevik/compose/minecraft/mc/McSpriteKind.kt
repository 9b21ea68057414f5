/*
 * Lists three sprite kinds: a plain texture, a GUI sprite and an atlas sprite.
 */
package org.melmevik.compose.minecraft.mc

enum class McSpriteKind {
    Texture,
    GuiSprite,
    AtlasSprite,
}
