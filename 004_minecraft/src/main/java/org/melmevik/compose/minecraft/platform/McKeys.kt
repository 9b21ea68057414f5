package org.melmevik.compose.minecraft.platform

/**
 * Input codes shared code needs on this version: the super keys, the extra mouse buttons and
 * the numpad layout. Pure constants.
 */
object McKeys {
    const val LEFT_SUPER: Int = 227
    const val RIGHT_SUPER: Int = 231

    /** back / forward thumb buttons on a five-button mouse */
    const val MOUSE_BACK: Int = 4
    const val MOUSE_FORWARD: Int = 5

    /**
     * is this key on the numpad? true for codes 83..99 and 103.
     */
    fun isNumpad(key: Int): Boolean = key in 83..99 || key == 103
}
