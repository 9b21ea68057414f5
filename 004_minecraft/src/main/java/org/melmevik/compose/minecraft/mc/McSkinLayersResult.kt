package org.melmevik.compose.minecraft.mc

/**
 * Possible results of resolving a skin's layers: still pending, loaded, or unreadable.
 */
public sealed interface McSkinLayersResult {
    public data object Pending : McSkinLayersResult

    public data object Unreadable : McSkinLayersResult

    /**
     * Not a data class, so equality is identity, not the layers' contents.
     */
    public class Loaded(public val layers: McSkinLayers) : McSkinLayersResult
}
