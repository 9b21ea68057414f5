// Stand-in for Minecraft's chat/text component (literal or translatable text with a style and appended
// siblings), for running the mod without the game (intermediary class_2561).
package net.minecraft;

import java.util.List;

public interface class_2561 extends class_5348 {
    /** A translatable text [key] with [args]; the language resolves it. */
    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(new class_5250.Translatable(key, null, args));
    }

    /** A translatable text [key] without arguments. */
    static class_5250 method_43471(String key) {
        return new class_5250(new class_5250.Translatable(key, null, new Object[0]));
    }

    /** A translatable text [key] shown as [fallback] when the language has no entry for it. */
    static class_5250 method_48321(String key, String fallback) {
        return new class_5250(new class_5250.Translatable(key, fallback, new Object[0]));
    }

    static class_5250 method_43470(String text) {
        return new class_5250(new class_5250.Literal(text));
    }

    static class_5250 method_43473() {
        return new class_5250(new class_5250.Literal(""));
    }

    class_2583 getStyle();

    List<class_2561> getSiblings();

    /** This component's own text (without siblings), resolved in the current language. */
    String contentsText();

    /** The whole text, siblings included, resolved in the current language. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(contentsText());
        for (class_2561 sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    /** The text as a styled sequence, each part in its own style merged onto its parent's. */
    default class_5481 visualOrder() {
        return sink -> visit(this, class_2583.field_24360, sink, new int[1]);
    }

    private static boolean visit(class_2561 c, class_2583 parent, class_99031 sink, int[] index) {
        class_2583 style = merge(c.getStyle(), parent);
        String text = c.contentsText();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (!sink.accept(index[0]++, style, cp)) return false;
            i += Character.charCount(cp);
        }
        for (class_2561 sibling : c.getSiblings()) {
            if (!visit(sibling, style, sink, index)) return false;
        }
        return true;
    }

    private static class_2583 merge(class_2583 own, class_2583 parent) {
        class_2583 s = parent;
        if (own.getColor() != null) s = s.method_27703(own.getColor());
        if (own.isUnderlined()) s = s.method_30938(true);
        if (own.isBold()) s = s.withBold(true);
        if (own.isItalic()) s = s.withItalic(true);
        if (own.isStrikethrough()) s = s.withStrikethrough(true);
        if (own.isObfuscated()) s = s.withObfuscated(true);
        if (own.getClickEvent() != null) s = s.method_10958(own.getClickEvent());
        return s;
    }
}
