// Stand-in for Minecraft's chat screen (intermediary class_408), for running the mod without the game: typed
// characters go to its input line; Enter sends it as chat or, with a leading slash, as a command.
package net.minecraft;

public class class_408 extends class_437 {
    private final StringBuilder input;

    public class_408(String initial) {
        super(class_2561.method_43471("chat_screen.title"));
        this.input = new StringBuilder(initial);
    }

    public String input() { return input.toString(); }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public boolean method_25400(class_11905 event) {
        input.appendCodePoint(event.comp_4793());
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        switch (event.comp_4795()) {
            case 259 -> { // backspace
                if (input.length() > 0) input.setLength(input.offsetByCodePoints(input.length(), -1));
                return true;
            }
            case 257, 335 -> { // enter
                class_310 client = class_310.method_1551();
                String text = input.toString().trim();
                if (!text.isEmpty()) {
                    if (text.startsWith("/")) {
                        class_99001 connection = client.method_1562();
                        if (connection != null) connection.method_99002(text.substring(1));
                    }
                    else client.field_1705.method_1743().method_1812(class_2561.method_43470(text));
                }
                method_25419();
                return true;
            }
            default -> {
                return super.method_25404(event);
            }
        }
    }
}
