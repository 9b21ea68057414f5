// Stand-in for Fabric Loader's mod container (a loaded mod: metadata and files), for running the mod without
// the game.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    /** Where the mod's files are (a folder, or the root of its jar). */
    List<Path> getRootPaths();

    /** The file [file] of this mod, when it has one. */
    Optional<Path> findPath(String file);

    /** The mod this one is nested in, if any. */
    Optional<ModContainer> getContainingMod();
}
