// Stand-in for Minecraft's text style (colour, underline, click event), for running the mod without the game
// (intermediary class_2583). Styles are immutable; each with-method returns a changed copy.
package net.minecraft;

import java.util.Objects;

/**
 * Holds no hover event, insertion or font, all of which Minecraft's Style also carries, so equals
 * and hashCode here compare only the colour, the five flags and the click event.
 */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, false, false, false, false, false, null);

    private final class_99032 color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final boolean strikethrough;
    private final boolean obfuscated;
    private final class_2558 clickEvent;

    private class_2583(class_99032 color, boolean bold, boolean italic, boolean underlined, boolean strikethrough,
                       boolean obfuscated, class_2558 clickEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
    }

    /** This style with [color]; null clears the colour. */
    public class_2583 method_27703(class_99032 color) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public class_2583 method_30938(boolean underlined) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public class_2583 withBold(boolean bold) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public class_2583 withItalic(boolean italic) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public class_2583 withStrikethrough(boolean strikethrough) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    public class_2583 withObfuscated(boolean obfuscated) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
    }

    /** This style with the colour of [formatting]. */
    public class_2583 withFormatting(class_124 formatting) { return method_27703(class_99032.of(formatting)); }

    public class_99032 getColor() { return color; }

    public boolean isBold() { return bold; }

    public boolean isItalic() { return italic; }

    public boolean isUnderlined() { return underlined; }

    public boolean isStrikethrough() { return strikethrough; }

    public boolean isObfuscated() { return obfuscated; }

    public class_2558 getClickEvent() { return clickEvent; }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(color, s.color) && bold == s.bold && italic == s.italic
            && underlined == s.underlined && strikethrough == s.strikethrough && obfuscated == s.obfuscated
            && Objects.equals(clickEvent, s.clickEvent);
    }

    @Override
    public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent); }

    @Override
    public String toString() {
        return "Style{color=" + color + ", underlined=" + underlined + ", clickEvent=" + clickEvent + "}";
    }
}
