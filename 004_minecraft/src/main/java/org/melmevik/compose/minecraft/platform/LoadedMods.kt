/*
 * Asks the Fabric loader, on each call, whether a mod id is loaded and what its name is.
 */
package org.melmevik.compose.minecraft.platform

import net.fabricmc.loader.api.FabricLoader

/**
 * Mod presence and names, read from [FabricLoader].
 */
internal object LoadedMods {
    @JvmStatic
    fun isLoaded(id: String): Boolean = FabricLoader.getInstance().isModLoaded(id)

    /**
     * Returns null when no mod container matches the id.
     */
    @JvmStatic
    fun name(id: String): String? = FabricLoader.getInstance().getModContainer(id).map { it.metadata.name }.orElse(null)
}
