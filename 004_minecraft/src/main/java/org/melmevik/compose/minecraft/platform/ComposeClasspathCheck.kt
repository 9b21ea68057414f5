/*
 * Fails fast when another copy of Compose would clash with this library. verify first looks for
 * any stock Skia or Skiko class through the class loader. It then reads every visible
 * RootNodeOwner class file and requires each one to contain the replacement context's name. On a
 * hit, it asks the Fabric loader which other mod holds the file, walking nested jars up to their
 * top-level mod. It then throws an IllegalStateException that names that mod or a generic culprit.
 */
package org.melmevik.compose.minecraft.platform

import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import java.nio.file.Files

object ComposeClasspathCheck {
    private val stockSkikoClasses = arrayOf(
        "org/jetbrains/skia/Canvas.class",
        "org/jetbrains/skiko/Library.class",
        "androidx/compose/ui/platform/ComposeUiSkikoRuntime_nonAndroidKt.class",
    )
    private const val SCENE_OWNER = "androidx/compose/ui/node/RootNodeOwner.class"
    private const val OWN_ID = "polycompose"
    private const val LIBRARY = "PolyCompose ($OWN_ID)"

    // A patched RootNodeOwner references this class name; a stock copy does not.
    private val remappedContext = "org/melmevik/compose/skiko/SkiaGraphicsContext".toByteArray()

    fun verify() {
        val loader = ComposeClasspathCheck::class.java.classLoader

        for (name in stockSkikoClasses) {
            // A missing class is fine; the first one found ends the check with an exception.
            val source = loader.getResource(name) ?: continue
            val culprit = shippedBy { it.findPath(name).isPresent }
            throw IllegalStateException(
                "${culprit ?: "Another mod"} ships stock Compose with Skia ($source). PolyCompose replaces Skia and cannot run " +
                    "next to it. Remove ${culprit ?: "that mod"} or ask its author to depend on " +
                    "$LIBRARY instead."
            )
        }

        for (source in loader.getResources(SCENE_OWNER)) {
            // A plain byte search works because class names sit as UTF-8 text inside the class
            // file, so a match marks the patched copy and it is skipped.
            if (source.openStream().use { it.readBytes() }.contains(remappedContext)) continue
            val culprit = shippedBy { it.bundlesStockSceneOwner() }
            throw IllegalStateException(
                "A Compose UI copy without PolyCompose's Skia replacement is on the classpath ($source). " +
                    (culprit?.let { "It comes from $it. Remove it, or update it to a version that depends on $LIBRARY." }
                        ?: "Another mod probably bundles stock Compose. Remove that mod or ask its author to depend on $LIBRARY.")
            )
        }
    }

    /**
     * Any failure, including one thrown by a single mod's lookup, turns into null or false, so
     * verify still throws with its generic wording. This library's own mod and jars nested in it
     * are excluded by comparing root ids.
     */
    private fun shippedBy(contains: (ModContainer) -> Boolean): String? = runCatching {
        FabricLoader.getInstance().allMods
            .filter { rootOf(it).metadata.id != OWN_ID }
            .firstOrNull { runCatching { contains(it) }.getOrDefault(false) }
            ?.let(::rootOf)
            ?.let(::describe)
    }.getOrNull()

    private fun rootOf(mod: ModContainer): ModContainer =
        generateSequence(mod) { it.containingMod.orElse(null) }.last()

    private fun describe(mod: ModContainer): String {
        val meta = mod.metadata
        return "${meta.name} (${meta.id} ${meta.version.friendlyString})"
    }

    private fun ByteArray.contains(needle: ByteArray): Boolean {
        // When the needle is longer than the array, the range is empty and the result is false.
        outer@ for (i in 0..size - needle.size) {
            for (j in needle.indices) if (this[i + j] != needle[j]) continue@outer
            return true
        }
        return false
    }

    private fun ModContainer.bundlesStockSceneOwner(): Boolean =
        findPath(SCENE_OWNER).map { !Files.readAllBytes(it).contains(remappedContext) }.orElse(false)
}
