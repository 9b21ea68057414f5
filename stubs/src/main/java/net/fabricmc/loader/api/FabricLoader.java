// Stand-in for Fabric Loader's loader API, for running the mod without the game: it answers for the mods on the
// class path (every fabric.mod.json found there) plus itself and java, and puts the game directory where the
// system property stubs.gameDir says (default ./run), with config/ inside it.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface FabricLoader {
    static FabricLoader getInstance() { return StandInFabricLoader.instance(); }

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    Path getGameDir();

    Path getConfigDir();

    /** The entrypoints named [key] of every mod, made as [type] (a Kotlin object gives its INSTANCE). */
    <T> List<T> getEntrypoints(String key, Class<T> type);
}
