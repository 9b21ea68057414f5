// Stand-in for Controlify's pre-init context, for running the mod without the game.
package dev.isxander.controlify.api.entrypoint;

public interface PreInitContext {}
