// Stand-in for Fabric Loader's mod metadata (from a mod's fabric.mod.json), for running the mod without the game.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();

    String getDescription();
}
