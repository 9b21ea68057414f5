// Stand-in for Minecraft's reloadable resource manager (intermediary class_3304), for running the mod without
// the game: resources are files under assets/<namespace>/<path> on the class path (every class-path root is a
// pack) plus folders the host adds as packs; a reload runs the registered listeners.
package net.minecraft;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class class_3304 implements class_3300 {
    private final ClassLoader loader;
    private final List<Path> packFolders = new CopyOnWriteArrayList<>();
    private final List<Consumer<class_3300>> listeners = new CopyOnWriteArrayList<>();

    public class_3304(ClassLoader loader) { this.loader = loader; }

    /** Adds a folder holding assets/<namespace>/<path> files as a pack above the class path. */
    public void addPack(Path folder) { packFolders.add(folder); }

    /** Adds a listener that runs on every reload, in order. */
    public void registerReloadListener(Consumer<class_3300> listener) { listeners.add(listener); }

    private static String location(class_2960 id) { return "assets/" + id.method_12836() + "/" + id.method_12832(); }

    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        List<class_3298> stack = method_14489(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public List<class_3298> method_14489(class_2960 id) {
        String location = location(id);
        List<class_3298> out = new ArrayList<>();
        try {
            List<URL> urls = Collections.list(loader.getResources(location));
            Collections.reverse(urls); // the first class-path root wins, so it goes last (highest)
            for (URL url : urls) out.add(new class_3298("classpath", url));
        } catch (IOException e) {
            // an unreadable class-path root contributes nothing
        }
        for (Path folder : packFolders) {
            Path file = folder.resolve(location);
            if (Files.isRegularFile(file)) {
                try {
                    out.add(new class_3298(folder.toString(), file.toUri().toURL()));
                } catch (MalformedURLException ignored) {
                    // not reachable for a file path
                }
            }
        }
        return out;
    }

    /**
     * Starts a reload: the listeners run on [background], and the returned instance completes once all ran (or
     * exceptionally with the first failure). [game] is where the completion is handed.
     */
    public class_4011 method_18232(Executor background, Executor game) {
        CompletableFuture<Object> done = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
            for (Consumer<class_3300> listener : listeners) listener.accept(this);
        }, background).whenCompleteAsync((ok, failure) -> {
            if (failure != null) done.completeExceptionally(failure);
            else done.complete(ok);
        }, game);
        return () -> done;
    }
}
