// Stand-in for Minecraft's reload instance (a resource reload in progress), for running the mod without the game
// (intermediary class_4011).
package net.minecraft;

import java.util.concurrent.CompletableFuture;

public interface class_4011 {
    /** Completes when the reload is done; completes exceptionally when it failed. */
    CompletableFuture<?> method_18364();
}
