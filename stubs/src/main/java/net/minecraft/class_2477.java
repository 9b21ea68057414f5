// Stand-in for Minecraft's language (translations and text direction), for running the mod without the game
// (intermediary class_2477). The host loads lang JSON into it; visual order uses java.text.Bidi.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2477 {
    private static volatile class_2477 instance = new class_2477();

    private final Map<String, String> entries = new ConcurrentHashMap<>();
    private volatile boolean rightToLeft;

    public static class_2477 method_10517() { return instance; }

    public static void inject(class_2477 language) { instance = language; }

    /** The entry for [key], or [fallback] when there is none. */
    public String get(String key, String fallback) { return entries.getOrDefault(key, fallback); }

    public boolean has(String key) { return entries.containsKey(key); }

    public void put(String key, String value) { entries.put(key, value); }

    /** Adds every string entry of a lang JSON object. */
    public void load(InputStream json) {
        JsonObject root = JsonParser.parseReader(new InputStreamReader(json, StandardCharsets.UTF_8)).getAsJsonObject();
        root.entrySet().forEach(e -> {
            if (e.getValue().isJsonPrimitive()) entries.put(e.getKey(), e.getValue().getAsString());
        });
    }

    /** Whether the language reads right to left by default. */
    public boolean method_29428() { return rightToLeft; }

    public void setRightToLeft(boolean rightToLeft) { this.rightToLeft = rightToLeft; }

    /** [text] in display order: bidirectional runs reordered for display. */
    public class_5481 method_30934(class_5348 text) {
        String s = text.getString();
        Bidi bidi = new Bidi(s, rightToLeft ? Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT : Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) return class_5481.method_30747(s, class_2583.field_24360);
        int runs = bidi.getRunCount();
        byte[] levels = new byte[runs];
        Object[] pieces = new Object[runs];
        for (int i = 0; i < runs; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            String run = s.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
            pieces[i] = (bidi.getRunLevel(i) & 1) == 1 ? new StringBuilder(run).reverse().toString() : run;
        }
        Bidi.reorderVisually(levels, 0, pieces, 0, runs);
        List<String> ordered = new ArrayList<>();
        for (Object p : pieces) ordered.add((String) p);
        return class_5481.method_30747(String.join("", ordered), class_2583.field_24360);
    }
}
