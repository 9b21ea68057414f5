package org.melmevik.compose.minecraft.screen

/**
 * GLFW key code → AWT keyCode for the keys the input bridge translates. Unmapped keys yield
 * `VK_UNDEFINED`.
 */
object GlfwKeyTable {
    /**
     * Keys not listed here, including letters, digits and F1..F12, return VK_UNDEFINED.
     */
    fun toAwt(key: Int): Int =
        when (key) {
            // Punctuation; mostly the same code in AWT, except apostrophe and grave accent
            GLFW_KEY_SPACE -> ' '.code
            // AWT has a dedicated VK_QUOTE for this key instead of the character code 39.
            GLFW_KEY_APOSTROPHE -> java.awt.event.KeyEvent.VK_QUOTE
            GLFW_KEY_COMMA -> ','.code
            GLFW_KEY_MINUS -> '-'.code
            GLFW_KEY_PERIOD -> '.'.code
            GLFW_KEY_SLASH -> '/'.code
            GLFW_KEY_SEMICOLON -> ';'.code
            GLFW_KEY_EQUAL -> '='.code
            GLFW_KEY_LEFT_BRACKET -> '['.code
            GLFW_KEY_BACKSLASH -> '\\'.code
            GLFW_KEY_RIGHT_BRACKET -> ']'.code
            GLFW_KEY_GRAVE_ACCENT -> java.awt.event.KeyEvent.VK_BACK_QUOTE

            // Keypad Enter / =, lock and system keys
            GLFW_KEY_KP_ENTER -> java.awt.event.KeyEvent.VK_ENTER
            // Keypad = becomes the main-row VK_EQUALS, so after translation it matches the
            // ordinary = key.
            GLFW_KEY_KP_EQUAL -> java.awt.event.KeyEvent.VK_EQUALS
            GLFW_KEY_SCROLL_LOCK -> java.awt.event.KeyEvent.VK_SCROLL_LOCK
            GLFW_KEY_NUM_LOCK -> java.awt.event.KeyEvent.VK_NUM_LOCK
            GLFW_KEY_PRINT_SCREEN -> java.awt.event.KeyEvent.VK_PRINTSCREEN
            GLFW_KEY_PAUSE -> java.awt.event.KeyEvent.VK_PAUSE

            // Function keys F13..F24 (contiguous)
            in F13..F24 -> java.awt.event.KeyEvent.VK_F13 + (key - F13)

            // Keypad 0-9
            in KP_0..KP_9 -> java.awt.event.KeyEvent.VK_NUMPAD0 + (key - KP_0)

            // Keypad operators and the menu key
            GLFW_KEY_MENU -> java.awt.event.KeyEvent.VK_CONTEXT_MENU
            // Keypad operators map to AWT's numpad codes, not to the character codes used for the
            // main-row punctuation.
            GLFW_KEY_KP_DECIMAL -> java.awt.event.KeyEvent.VK_DECIMAL
            GLFW_KEY_KP_DIVIDE -> java.awt.event.KeyEvent.VK_DIVIDE
            GLFW_KEY_KP_MULTIPLY -> java.awt.event.KeyEvent.VK_MULTIPLY
            GLFW_KEY_KP_SUBTRACT -> java.awt.event.KeyEvent.VK_SUBTRACT
            GLFW_KEY_KP_ADD -> java.awt.event.KeyEvent.VK_ADD

            else -> java.awt.event.KeyEvent.VK_UNDEFINED
        }

    /**
     * Whether this GLFW key is Num Lock or on the numeric keypad (digits, operators, Enter and =).
     */
    fun isNumpad(key: Int): Boolean = key == GLFW_KEY_NUM_LOCK || key in KP_0..GLFW_KEY_KP_EQUAL

    // GLFW key codes
    private const val GLFW_KEY_SPACE = 32
    private const val GLFW_KEY_APOSTROPHE = 39 // '
    private const val GLFW_KEY_COMMA = 44 // ,
    private const val GLFW_KEY_MINUS = 45 // -
    private const val GLFW_KEY_PERIOD = 46 // .
    private const val GLFW_KEY_SLASH = 47 // /
    private const val GLFW_KEY_SEMICOLON = 59 // ;
    private const val GLFW_KEY_EQUAL = 61 // =
    private const val GLFW_KEY_LEFT_BRACKET = 91 // [
    private const val GLFW_KEY_BACKSLASH = 92 // \
    private const val GLFW_KEY_RIGHT_BRACKET = 93 // ]
    private const val GLFW_KEY_GRAVE_ACCENT = 96 // `
    private const val GLFW_KEY_SCROLL_LOCK = 281
    private const val GLFW_KEY_NUM_LOCK = 282
    private const val GLFW_KEY_PRINT_SCREEN = 283
    private const val GLFW_KEY_PAUSE = 284

    /**
     * F13..F24 must stay consecutive in both GLFW and AWT, because toAwt offsets from the first:
     * 305 (F16) gives VK_F13 + 3.
     */
    private const val F13 = 302

    private const val F24 = 313

    // keypad 0..9 = 320..329 consecutive
    private const val KP_0 = 320

    /**
     * The digit range ends here. For example, 323 gives VK_NUMPAD0 + 3.
     */
    private const val KP_9 = 329

    // GLFW keypad operator codes and the menu key
    private const val GLFW_KEY_KP_DECIMAL = 330
    private const val GLFW_KEY_KP_DIVIDE = 331
    private const val GLFW_KEY_KP_MULTIPLY = 332
    private const val GLFW_KEY_KP_SUBTRACT = 333
    private const val GLFW_KEY_KP_ADD = 334
    private const val GLFW_KEY_KP_ENTER = 335
    /**
     * isNumpad spans KP_0 through this code, so every keypad key must lie in 320..336 to count.
     */
    private const val GLFW_KEY_KP_EQUAL = 336
    private const val GLFW_KEY_MENU = 348
}
