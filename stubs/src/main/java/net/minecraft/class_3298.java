// Stand-in for Minecraft's resource (one file of a resource pack), for running the mod without the game
// (intermediary class_3298).
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class class_3298 {
    private final String packId;
    private final URL url;

    public class_3298(String packId, URL url) {
        this.packId = packId;
        this.url = url;
    }

    /** Where the resource came from. */
    public String packId() { return packId; }

    public URL url() { return url; }

    /** Opens the resource's bytes. */
    public InputStream method_14482() throws IOException { return url.openStream(); }
}
