package org.melmevik.compose.minecraft.platform

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.jvm.JvmStatic
import net.fabricmc.loader.api.FabricLoader

/** Whether a mod with a given id is loaded by Fabric. */
@StabilityInferred(parameters = 1)
public object LoadedMods {
    /**
     * The id is passed to Fabric exactly as given, with no trimming or case change.
     */
    @JvmStatic
    public fun isLoaded(id: String): Boolean = FabricLoader.getInstance().isModLoaded(id)
}
