// The stand-in Fabric Loader itself (see FabricLoader), for running the mod without the game.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Knows only the mods whose fabric.mod.json is on the class path, plus two built-in entries; the
 * real loader also finds and unpacks jars nested inside mods.
 */
final class StandInFabricLoader implements FabricLoader {
    public static final String GAME_DIR_PROPERTY = "stubs.gameDir";

    private static volatile StandInFabricLoader instance;

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final ClassLoader loader;

    private StandInFabricLoader(ClassLoader loader) {
        this.loader = loader;
        // The real loader also lists a built-in minecraft mod; here isModLoaded("minecraft") is
        // false unless some fabric.mod.json on the class path declares that id.
        add(new Mod(new Meta("fabricloader", "Fabric Loader (stand-in)", "stand-in", "", new JsonObject()), List.of()));
        add(new Mod(new Meta("java", "Java", System.getProperty("java.version"), "", new JsonObject()), List.of()));
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    String id = json.get("id").getAsString();
                    add(new Mod(new Meta(id, string(json, "name", id), string(json, "version", "0"),
                        string(json, "description", ""), json), List.of(rootOf(url))));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the mods on the class path", e);
        }
    }

    static StandInFabricLoader instance() {
        StandInFabricLoader loader = instance;
        if (loader == null) {
            synchronized (StandInFabricLoader.class) {
                if (instance == null) {
                    ClassLoader context = Thread.currentThread().getContextClassLoader();
                    instance = new StandInFabricLoader(context != null ? context : StandInFabricLoader.class.getClassLoader());
                }
                loader = instance;
            }
        }
        return loader;
    }

    private void add(Mod mod) {
        if (mods.containsKey(mod.meta.id)) {
            throw new IllegalStateException("Mod " + mod.meta.id + " is on the class path twice");
        }
        mods.put(mod.meta.id, mod);
    }

    private static String string(JsonObject json, String key, String fallback) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    /** The folder or jar root that holds the fabric.mod.json at [url]. */
    private static Path rootOf(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                String spec = uri.toString();
                URI jar = URI.create(spec.substring(0, spec.indexOf("!/")));
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(jar, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(jar);
                }
                return fs.getPath("/");
            }
            return Paths.get(uri).getParent();
        } catch (URISyntaxException e) {
            throw new IOException("Bad mod location " + url, e);
        }
    }

    @Override
    public boolean isModLoaded(String id) { return mods.containsKey(id); }

    @Override
    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    @Override
    public Collection<ModContainer> getAllMods() { return Collections.unmodifiableCollection(new ArrayList<>(mods.values())); }

    @Override
    public Path getGameDir() {
        Path dir = Paths.get(System.getProperty(GAME_DIR_PROPERTY, "run")).toAbsolutePath().normalize();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create the game directory " + dir, e);
        }
        return dir;
    }

    @Override
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create the config directory " + dir, e);
        }
        return dir;
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Mod mod : mods.values()) {
            JsonElement entrypoints = mod.meta.json.get("entrypoints");
            if (entrypoints == null || !entrypoints.getAsJsonObject().has(key)) continue;
            for (JsonElement e : entrypoints.getAsJsonObject().getAsJsonArray(key)) {
                // Takes only a plain class name and ignores an object entry's adapter field;
                // Fabric's default adapter also accepts Class::member forms, and the adapter field
                // picks others such as the Kotlin one.
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                out.add(type.cast(create(name)));
            }
        }
        return out;
    }

    private Object create(String name) {
        try {
            Class<?> cls = Class.forName(name, true, loader);
            try {
                // Any class with a public static INSTANCE gives that field here, even without the
                // Kotlin adapter, where Fabric's Java adapter would call the constructor.
                Field field = cls.getField("INSTANCE");
                if (Modifier.isStatic(field.getModifiers())) return field.get(null);
            } catch (NoSuchFieldException ignored) {
                // not a Kotlin object: made with its constructor
            }
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create entrypoint " + name, e);
        }
    }

    private record Meta(String id, String name, String version, String description, JsonObject json) implements ModMetadata {
        @Override
        public String getId() { return id; }

        @Override
        public String getName() { return name; }

        @Override
        public Version getVersion() { return () -> version; }

        @Override
        public String getDescription() { return description; }
    }

    private static final class Mod implements ModContainer {
        final Meta meta;
        final List<Path> roots;

        Mod(Meta meta, List<Path> roots) {
            this.meta = meta;
            this.roots = roots;
        }

        @Override
        public ModMetadata getMetadata() { return meta; }

        @Override
        public List<Path> getRootPaths() { return roots; }

        @Override
        public Optional<Path> findPath(String file) {
            for (Path root : roots) {
                Path p = root.resolve(file.startsWith("/") ? file.substring(1) : file);
                if (Files.exists(p)) return Optional.of(p);
            }
            return Optional.empty();
        }

        /**
         * Always empty here; the real loader gives the outer mod for a jar nested inside another.
         */
        @Override
        public Optional<ModContainer> getContainingMod() { return Optional.empty(); }

        @Override
        public String toString() { return meta.id + " " + meta.version; }
    }
}
