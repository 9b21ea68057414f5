// Stand-in for Minecraft's formatted character sequence (a styled text walked code point by code point),
// for running the mod without the game (intermediary class_5481).
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    class_5481 EMPTY = sink -> true;

    boolean accept(class_99031 sink);

    /** [text] walked forwards, every code point in [style]. */
    static class_5481 method_30747(String text, class_2583 style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** The plain text of a sequence. */
    static String plainText(class_5481 sequence) {
        StringBuilder out = new StringBuilder();
        sequence.accept((index, style, cp) -> {
            out.appendCodePoint(cp);
            return true;
        });
        return out.toString();
    }
}
