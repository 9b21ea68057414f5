// Stand-in for Minecraft's confirm-link screen (intermediary class_407), for running the mod without the game:
// asks before a link opens; confirming records the link as opened and goes back to the parent screen.
package net.minecraft;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_407 extends class_437 {
    private static final List<URI> OPENED = new CopyOnWriteArrayList<>();

    private final class_437 parent;
    private final URI uri;
    private final boolean trusted;

    public class_407(class_437 parent, URI uri, boolean trusted) {
        super(class_2561.method_43471(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"));
        this.parent = parent;
        this.uri = uri;
        this.trusted = trusted;
    }

    /** Shows a confirm screen for [uri] over [parent]. */
    public static void method_61034(class_437 parent, URI uri, boolean trusted) {
        class_310.method_1551().method_1507(new class_407(parent, uri, trusted));
    }

    public URI uri() { return uri; }

    public boolean trusted() { return trusted; }

    public class_437 parent() { return parent; }

    /** Answers the question: a yes records the link as opened; either way the parent comes back. */
    public void confirm(boolean open) {
        if (open) OPENED.add(uri);
        class_310.method_1551().method_1507(parent);
    }

    /** The links confirmed so far, oldest first. */
    public static List<URI> openedLinks() { return OPENED; }

    @Override
    public void method_25419() { confirm(false); }
}
