/*
 * Finds class files in the jars or directories that hold a set of anchor classes and loads them
 * through Class.forName without running their static initializers. run takes each anchor's code
 * source location once and passes it to collect, which walks a directory directly or opens an
 * archive as a zip file system; scan and wanted turn the matching entries into class names. The
 * names are ranked by priority, cut to the profile's cap and loaded one by one, and the failures
 * are counted and logged together. In the LOW profile both the prefixes and the anchors are
 * narrower.
 */
package org.melmevik.compose.minecraft.warmup

import androidx.collection.MutableScatterMap
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.Job
import org.melmevik.compose.backend.PolyCompose
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Loads classes of our runtime dependencies ahead of time, so the real work runs against classes
 * that are already in the JVM.
 *
 * [priority] orders the candidates: the prefixes in [PREFIXES] order, so the compose runtime first.
 * The profile caps how many get loaded and how often the loading thread yields.
 */
object ClassWarmup {

    /**
     * The loaded and failed counts cover only the capped list, and nanos is the wall time of the
     * whole run, scanning included.
     */
    class Result(val loaded: Int, val failed: Int, val nanos: Long)

    private val LOG: Logger = LoggerFactory.getLogger("PolyCompose/Warmup")

    /**
     * This array also sets the ranking in priority for both profiles, not only the filter in the
     * normal profile.
     */
    private val PREFIXES = arrayOf(
        "androidx/compose/runtime/",
        "androidx/compose/ui/",
        "androidx/compose/foundation/",
        "androidx/compose/animation/core/",
        "androidx/collection/",
        "kotlinx/coroutines/",
        "org/melmevik/compose/",
    )

    // Entries containing any of these are never loaded.
    private val SKIPPED = arrayOf(
        "/awt/", "/window/", "/skia/", "/skiko/", "scene/ComposeSceneMediator.class", "/swing/",
        "/a11y/", "/l10n/", "/draganddrop/", "/viewinterop/", "/autofill/", "/tooling/",
        "/text/input/", "/text/selection/", "/contextmenu/", "/handwriting/", "/pager/",
        "/lazy/grid/", "/lazy/staggeredgrid/", "foundation/style/",
        "kotlinx/coroutines/debug/", "kotlinx/coroutines/future/", "kotlinx/coroutines/stream/",
        "kotlinx/coroutines/time/", "org/melmevik/compose/minecraft/",
    )

    private val LOW_PREFIXES = arrayOf("androidx/compose/runtime/", "org/melmevik/compose/")

    private fun lowAnchors() = arrayOf(Composer::class.java, PolyCompose::class.java)

    private fun anchors() = arrayOf(
        Composer::class.java,
        Modifier::class.java,
        Color::class.java,
        TextStyle::class.java,
        Dp::class.java,
        Offset::class.java,
        BorderStroke::class.java,
        Arrangement::class.java,
        Animatable::class.java,
        MutableScatterMap::class.java,
        Job::class.java,
        PolyCompose::class.java,
    )

    /**
     * A null loader is passed straight to Class.forName, which then uses the bootstrap loader.
     */
    fun run(loader: ClassLoader?): Result {
        val begin = System.nanoTime()
        val profile = WarmupProfile.current
        val low = profile == WarmupProfile.LOW
        val prefixes = if (low) LOW_PREFIXES else PREFIXES

        // The set removes duplicate names found under several locations and keeps the order in
        // which they were found.
        val names = LinkedHashSet<String>()
        val sources = HashSet<String>()
        for (anchor in if (low) lowAnchors() else anchors()) {
            // Anchors without a code source are skipped, and sources makes sure a jar shared by
            // several anchors is walked only once.
            val location = anchor.protectionDomain?.codeSource?.location ?: continue
            if (!sources.add(location.toString())) continue
            try {
                collect(Paths.get(location.toURI()), prefixes, names)
            } catch (failure: Throwable) {
                LOG.debug("Can't list the classes in {}", location, failure)
            }
        }

        // sortedBy is stable, so classes of the same rank keep their discovery order.
        val ordered = names.sortedBy { priority(it) }
        // Essential classes first; anything past the cap stays unloaded.
        val capped = if (ordered.size > profile.maxClasses) ordered.subList(0, profile.maxClasses) else ordered

        var loaded = 0
        var failed = 0
        val failures = ArrayList<String>()
        // The yield counter counts successes and failures alike.
        for (name in capped) {
            val problem = load(name, loader)
            if (problem == null) loaded++ else {
                failed++
                failures.add("$name ($problem)")
            }
            // With yieldEvery = 0 this never fires.
            if (profile.yieldEvery > 0 && (loaded + failed) % profile.yieldEvery == 0) Thread.yield()
        }
        if (failures.isNotEmpty()) LOG.debug("Warm-up could not load {} classes: {}", failures.size, failures)
        return Result(loaded, failed, System.nanoTime() - begin)
    }

    /**
     * For example, "kotlinx.coroutines.Job" becomes "kotlinx/coroutines/Job", which matches index
     * 5. A name that matches no prefix gets PREFIXES.size, so it sorts last.
     */
    private fun priority(name: String): Int {
        val path = name.replace('.', '/')
        val index = PREFIXES.indexOfFirst { path.startsWith(it) }
        return if (index < 0) PREFIXES.size else index
    }

    private fun collect(path: Path, prefixes: Array<String>, out: MutableSet<String>) {
        if (Files.isDirectory(path)) {
            scan(path, prefixes, out)
        } else {
            // The cast selects the ClassLoader overload of newFileSystem, and use closes the
            // archive once the scan returns.
            FileSystems.newFileSystem(path, null as ClassLoader?).use { scan(it.getPath("/"), prefixes, out) }
        }
    }

    private fun scan(root: Path, prefixes: Array<String>, out: MutableSet<String>) {
        Files.walk(root).use { stream ->
            for (path in stream) {
                // Backslashes from Windows directory paths become slashes, so the slash-based
                // prefixes and skip patterns still match.
                val entry = root.relativize(path).toString().replace('\\', '/')
                if (!wanted(entry, prefixes)) continue
                // For example, "androidx/compose/runtime/Composer.class" becomes
                // "androidx.compose.runtime.Composer". Nested classes keep their '$'.
                out.add(entry.substring(0, entry.length - ".class".length).replace('/', '.'))
            }
        }
    }

    private fun wanted(entry: String, prefixes: Array<String>): Boolean {
        // module-info and META-INF entries, including versioned copies, are not loadable class
        // names.
        if (!entry.endsWith(".class") || entry.endsWith("module-info.class") || entry.startsWith("META-INF/")) return false
        if (prefixes.none { entry.startsWith(it) }) return false
        return SKIPPED.none { entry.contains(it) }
    }

    private fun load(name: String, loader: ClassLoader?): String? =
        try {
            // Passing false loads the class without initializing it, so no static state is
            // created.
            Class.forName(name, false, loader)
            null
        } catch (failure: Exception) {
            failure.javaClass.simpleName
        } catch (failure: LinkageError) {
            failure.javaClass.simpleName
        }
}
