/*
 * verify() makes two passes over this class's loader and throws on the first problem it finds:
 * first any stock Skia or Skiko marker class, then any RootNodeOwner copy whose bytes lack the
 * remapped context name. Each hit calls shippedBy with a predicate that matches that file, and
 * shippedBy searches Fabric's mods for the root mod to name. When it returns null, the message
 * falls back to generic wording.
 */
package org.melmevik.compose.minecraft.platform

import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import java.nio.file.Files

/**
 * Fails fast when stock Compose or Skia is on the classpath next to PolyCompose, naming the mod
 * that ships it where possible. A Compose UI copy counts as stock when its `RootNodeOwner` does not
 * reference PolyCompose's `SkiaGraphicsContext`.
 */
internal object ComposeClasspathCheck {
    /**
     * Finding any one of these resources is fatal, and the array order decides which one the
     * message reports.
     */
    private val stockSkikoClasses = arrayOf(
        "org/jetbrains/skia/Canvas.class",
        "org/jetbrains/skiko/Library.class",
        "androidx/compose/ui/platform/ComposeUiSkikoRuntime_nonAndroidKt.class",
    )
    private const val SCENE_OWNER = "androidx/compose/ui/node/RootNodeOwner.class"
    private const val OWN_ID = "polycompose"
    private const val LIBRARY = "PolyCompose (polycompose)"
    /**
     * Class files store class names as UTF-8 text in the constant pool, so a plain byte search
     * finds an ASCII name like this one.
     */
    private val remappedContext = "org/melmevik/compose/skiko/SkiaGraphicsContext".toByteArray()

    fun verify() {
        val loader = ComposeClasspathCheck::class.java.classLoader

        for (path in stockSkikoClasses) {
            val resource = loader.getResource(path) ?: continue
            val culprit = shippedBy { it.findPath(path).isPresent }
            // error throws IllegalStateException, so at most one path is ever reported.
            error(
                "${culprit ?: "Another mod"} ships stock Compose with Skia ($resource). " +
                    "PolyCompose replaces Skia and cannot run next to it. " +
                    "Remove ${culprit ?: "that mod"} or ask its author to depend on $LIBRARY instead.",
            )
        }

        // getResources yields every copy on the classpath, so a patched copy earlier in the order
        // cannot hide a stock one later.
        for (resource in loader.getResources(SCENE_OWNER)) {
            val bytes = resource.openStream().use { it.readBytes() }
            if (bytes.contains(remappedContext)) continue
            // Blames only a mod whose own copy also lacks the pattern; a mod without the file maps
            // to false.
            val culprit = shippedBy { mod ->
                mod.findPath(SCENE_OWNER).map { !Files.readAllBytes(it).contains(remappedContext) }.orElse(false)
            }
            error(
                "A Compose UI copy without PolyCompose's Skia replacement is on the classpath ($resource). " +
                    if (culprit != null) {
                        "It comes from $culprit. Remove it, or update it to a version that depends on $LIBRARY."
                    } else {
                        "Another mod probably bundles stock Compose. " +
                            "Remove that mod or ask its author to depend on $LIBRARY instead."
                    },
            )
        }
    }

    /** Names the foreign mod (root container, skipping our own) for which [contains] is true, or null. */
    private fun shippedBy(contains: (ModContainer) -> Boolean): String? = runCatching {
        // Our own mod and anything nested in it are skipped; the inner runCatching makes one
        // failing mod count as a miss instead of ending the search.
        val mod = FabricLoader.getInstance().allMods
            .filter { rootOf(it).metadata.id != OWN_ID }
            .firstOrNull { runCatching { contains(it) }.getOrDefault(false) }
            ?: return@runCatching null
        describe(rootOf(mod))
    }.getOrNull()

    private fun rootOf(mod: ModContainer): ModContainer {
        var current = mod
        // Climbs containingMod until it is empty; for example, a library nested in top-level mod A
        // resolves to A.
        while (true) current = current.containingMod.orElse(null) ?: return current
    }

    private fun describe(mod: ModContainer): String {
        val meta = mod.metadata
        return "${meta.name} (${meta.id} ${meta.version.friendlyString})"
    }

    private fun ByteArray.contains(needle: ByteArray): Boolean {
        // Tries every start offset; when the needle is longer than the array, the range is empty
        // and the result is false.
        outer@ for (i in 0..size - needle.size) {
            for (j in needle.indices) if (this[i + j] != needle[j]) continue@outer
            return true
        }
        return false
    }
}
