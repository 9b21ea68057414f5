// Stand-in for Fabric Loader's mod version, for running the mod without the game.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
