// Stand-in for Minecraft's string decomposer (walks a string, applying § formatting codes to the style),
// for running the mod without the game (intermediary class_5223).
package net.minecraft;

public final class class_5223 {
    private static final int[] COLORS = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF,
    };

    private class_5223() {}

    /**
     * Walks [text] starting in [base]: "§" plus a colour code (0-9, a-f) sets the colour and clears the other
     * formats, k/l/m/n/o turn on obfuscated/bold/strikethrough/underline/italic, r goes back to [base]. The
     * codes themselves are not passed to [sink]. Returns false when the sink stopped the walk.
     */
    public static boolean method_27479(String text, class_2583 base, class_99031 sink) {
        class_2583 style = base;
        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                int digit = Character.digit(code, 16);
                if (digit >= 0) {
                    style = base.method_27703(new class_99032(COLORS[digit]));
                } else {
                    style = switch (code) {
                        case 'k' -> style.withObfuscated(true);
                        case 'l' -> style.withBold(true);
                        case 'm' -> style.withStrikethrough(true);
                        case 'n' -> style.method_30938(true);
                        case 'o' -> style.withItalic(true);
                        case 'r' -> base;
                        default -> style;
                    };
                }
                i += 2;
                continue;
            }
            int cp = text.codePointAt(i);
            if (!sink.accept(i, style, cp)) return false;
            i += Character.charCount(cp);
        }
        return true;
    }
}
