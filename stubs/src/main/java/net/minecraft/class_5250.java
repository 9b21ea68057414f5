// Stand-in for Minecraft's mutable text component (intermediary class_5250), for running the mod without the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

public final class class_5250 implements class_2561 {
    private final Contents contents;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(Contents contents) { this.contents = contents; }

    /** Appends [sibling]. */
    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    /** Appends literal [text]. */
    public class_5250 method_27693(String text) { return method_10852(class_2561.method_43470(text)); }

    /** Sets the colour of [formatting]. */
    public class_5250 method_27692(class_124 formatting) {
        style = style.withFormatting(formatting);
        return this;
    }

    /** Replaces the style by what [change] makes of it. */
    public class_5250 method_27694(UnaryOperator<class_2583> change) {
        style = change.apply(style);
        return this;
    }

    public class_5250 setStyle(class_2583 style) {
        this.style = style;
        return this;
    }

    public Contents contents() { return contents; }

    @Override
    public class_2583 getStyle() { return style; }

    @Override
    public List<class_2561> getSiblings() { return Collections.unmodifiableList(siblings); }

    @Override
    public String contentsText() { return contents.text(); }

    @Override
    public String toString() {
        return "Component{" + contents + ", style=" + style + ", siblings=" + siblings + "}";
    }

    /** What a component holds before styling. */
    public sealed interface Contents permits Literal, Translatable {
        String text();
    }

    public record Literal(String value) implements Contents {
        @Override
        public String text() { return value; }
    }

    public record Translatable(String key, String fallback, Object[] args) implements Contents {
        /** The language's entry for [key] (or [fallback], or the key itself) with %s / %n$s filled from [args]. */
        @Override
        public String text() {
            String pattern = class_2477.method_10517().get(key, fallback != null ? fallback : key);
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                shown[i] = args[i] instanceof class_2561 c ? c.getString() : String.valueOf(args[i]);
            }
            try {
                return String.format(pattern, shown);
            } catch (java.util.IllegalFormatException e) {
                return pattern;
            }
        }

        /** The arguments that are components, for callers that walk them (links in chat). */
        public List<Object> argList() { return Arrays.asList(args); }

        @Override
        public String toString() { return "Translatable[" + key + ", args=" + Arrays.toString(args) + "]"; }
    }
}
