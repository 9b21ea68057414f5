/*
 * Enumerates counters, each carrying a lowerCamelCase label mirroring its name.
 */
package org.melmevik.compose.profile

/** Counters recorded alongside timings. */
public enum class ProfileCounter(public val label: String) {
    /**
     * Declaration order sets each counter's HostFrame slot.
     */
    DrawOps("drawOps"),
    Batches("batches"),
    Vertices("vertices"),
    TextureUploads("textureUploads"),
    TextureUploadBytes("textureUploadBytes"),
    LayerRecords("layerRecords"),
    Recompositions("recompositions"),
}
