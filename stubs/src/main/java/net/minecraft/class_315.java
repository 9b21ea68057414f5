// Stand-in for Minecraft's options (key mappings and the settings the callers read), for running the mod
// without the game (intermediary class_315). method_1636 loads options.txt from the game directory.
package net.minecraft;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class class_315 {
    /** The key mappings the controls screen lists. */
    public final class_304[] field_1839;
    /** Whether the GUI is hidden (F1). The game's intermediary name is not in the parts; field_99007 is the stand-in's. */
    public boolean field_99007;

    private final Path file;
    private final class_99017<Double> glintSpeed = new class_99017<>("glintSpeed", 0.5);
    private final class_99017<Double> glintStrength = new class_99017<>("glintStrength", 0.75);
    private final class_99017<Boolean> forceUnicodeFont = new class_99017<>("forceUnicodeFont", false);
    private final class_99017<Boolean> japaneseGlyphVariants = new class_99017<>("japaneseGlyphVariants", false);
    private final class_99017<Boolean> discreteMouseScroll = new class_99017<>("discrete_mouse_scroll", false);
    private final class_99017<Boolean> allowCursorChanges = new class_99017<>("allowCursorChanges", true);
    private final class_99017<Integer> guiScale = new class_99017<>("guiScale", 0);
    private final class_99017<Integer> framerateLimit = new class_99017<>("maxFps", 120);
    private final List<class_99017<?>> all = List.of(glintSpeed, glintStrength, forceUnicodeFont,
        japaneseGlyphVariants, discreteMouseScroll, allowCursorChanges, guiScale, framerateLimit);

    public class_315(Path gameDir, class_304... keyMappings) {
        this.field_1839 = keyMappings;
        this.file = gameDir.resolve("options.txt");
        method_1636();
    }

    public class_99017<Double> method_48580() { return glintSpeed; }

    public class_99017<Double> method_48581() { return glintStrength; }

    public class_99017<Boolean> method_42437() { return forceUnicodeFont; }

    public class_99017<Boolean> method_57018() { return japaneseGlyphVariants; }

    public class_99017<Boolean> method_42439() { return discreteMouseScroll; }

    public class_99017<Boolean> method_74034() { return allowCursorChanges; }

    public class_99017<Integer> guiScale() { return guiScale; }

    public class_99017<Integer> framerateLimit() { return framerateLimit; }

    /** Loads options.txt: "key_<mapping>:<key name>" rebinds a mapping, "<option>:<value>" sets an option. */
    public void method_1636() {
        if (!Files.isRegularFile(file)) return;
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            String name = line.substring(0, colon);
            String value = line.substring(colon + 1).trim();
            if (name.startsWith("key_")) {
                for (class_304 m : field_1839) {
                    if (m.getName().equals(name.substring(4))) bind(m, value);
                }
                continue;
            }
            for (class_99017<?> option : all) {
                if (option.key().equals(name)) set(option, value);
            }
        }
    }

    /** Writes the key bindings and options in the form method_1636 reads. */
    public void save() throws IOException {
        Files.createDirectories(file.getParent());
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            for (class_99017<?> option : all) out.write(option.key() + ":" + option.method_41753() + "\n");
            for (class_304 m : field_1839) out.write("key_" + m.getName() + ":" + m.method_1428() + "\n");
        }
    }

    private static void bind(class_304 mapping, String keyName) {
        String prefix = "key.keyboard.";
        if (!keyName.startsWith(prefix)) return;
        try {
            mapping.setKey(class_3675.class_99037.KEYSYM.method_1447(Integer.parseInt(keyName.substring(prefix.length()))));
        } catch (NumberFormatException ignored) {
            // not a key this stand-in names
        }
    }

    @SuppressWarnings("unchecked")
    private static void set(class_99017<?> option, String value) {
        Object current = option.method_41753();
        try {
            if (current instanceof Boolean) ((class_99017<Boolean>) option).set(Boolean.parseBoolean(value));
            else if (current instanceof Double) ((class_99017<Double>) option).set(Double.parseDouble(value));
            else if (current instanceof Integer) ((class_99017<Integer>) option).set(Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            // a malformed line keeps the value
        }
    }

    /** Every option value, for the host's options screen. */
    public List<class_99017<?>> options() { return new ArrayList<>(all); }
}
