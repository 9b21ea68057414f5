// Stand-in for Fabric Loader's client entrypoint interface, for running the mod without the game.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
