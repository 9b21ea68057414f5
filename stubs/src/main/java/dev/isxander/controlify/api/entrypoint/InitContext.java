// Stand-in for Controlify's init context, for running the mod without the game.
package dev.isxander.controlify.api.entrypoint;

public interface InitContext {}
