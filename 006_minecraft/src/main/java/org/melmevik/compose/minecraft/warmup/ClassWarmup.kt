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
import kotlinx.coroutines.Job
import org.melmevik.compose.backend.PolyCompose
import org.slf4j.LoggerFactory
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * JVM warm-up for the class-load / verify burst that otherwise lands on the first screen open.
 *
 *
 * The warm set is derived from shipped bytecode, not a maintained allowlist: the anchors' code
 * sources are indexed and their classes filtered to the families listed in the prefixes, minus
 * the [SKIPPED] parts. The classes are loaded without being initialised.
 */
internal object ClassWarmup {
	/**
	 * Path fragments of classes that are never warmed: platform parts that are not used here
	 * (`awt`/`window`/`skia`/`skiko`, `scene/ComposeSceneMediator`, `swing`/`a11y`/`l10n`/
	 * `draganddrop`/`viewinterop`/`autofill`/`tooling`), parts only used later or lazily
	 * (`text/input`, `text/selection`, `contextmenu`, `handwriting`, `pager`, `lazy/grid`,
	 * `lazy/staggeredgrid`, `foundation/style`), the coroutine extras
	 * (`coroutines/{debug,future,stream,time}`) and this library's own Minecraft classes.
	 */
	private val SKIPPED = arrayOf(
		"/awt/", "/window/", "/skia/", "/skiko/",
		"scene/ComposeSceneMediator.class",
		"/swing/", "/a11y/", "/l10n/", "/draganddrop/", "/viewinterop/", "/autofill/", "/tooling/",

		"/text/input/", "/text/selection/", "/contextmenu/",
		"/handwriting/", "/pager/", "/lazy/grid/", "/lazy/staggeredgrid/", "foundation/style/",
		"kotlinx/coroutines/debug/", "kotlinx/coroutines/future/", "kotlinx/coroutines/stream/", "kotlinx/coroutines/time/",
		"org/melmevik/compose/minecraft/",
	)

	private val LOG = LoggerFactory.getLogger("PolyCompose/Warmup")

	/**
	 * The families to warm, in priority order: earlier families load first, so even a capped run
	 * covers them.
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

	/**
	 * The smaller set used by the LOW profile: only the Compose runtime and this library's own classes.
	 */
	private val LOW_PREFIXES = arrayOf(
		"androidx/compose/runtime/",
		"org/melmevik/compose/",
	)

	class Result(val loaded: Int, val failed: Int, val nanos: Long)

	/** Classes whose code sources are indexed for the LOW profile. */
	private fun lowAnchors(): Array<Class<*>> = arrayOf(
		Composer::class.java,
		PolyCompose::class.java,
	)

	/** Classes whose code sources are indexed for the other profiles, one per shipped library. */
	private fun anchors(): Array<Class<*>> = arrayOf(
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
	 * Load the warm set derived from the anchors' code sources, tolerating errors: failures are only
	 * counted and logged at debug level. Returns the counts and the time spent as a [Result].
	 */
	fun run(loader: ClassLoader?): Result {
		val startedNanos = System.nanoTime()
		val profile = WarmupProfile.current
		// LOW swaps both the families and the anchors, so only the runtime and this library's own
		// code sources are indexed.
		val prefixes = if (profile == WarmupProfile.LOW) LOW_PREFIXES else PREFIXES
		val classes = LinkedHashSet<String>()
		val seen = HashSet<String>()
		for (anchor in if (profile == WarmupProfile.LOW) lowAnchors() else anchors()) {
			// An anchor with no protection domain, code source or location has nothing to index
			// and is skipped.
			val location = anchor.protectionDomain?.codeSource?.location ?: continue
			if (!seen.add(location.toString())) continue // several anchors can share a code source
			try {
				// A code source that can't be turned into a path or listed only costs its own
				// classes; the other anchors are still indexed.
				collect(Paths.get(location.toURI()), prefixes, classes)
			} catch (t: Throwable) {
				LOG.debug("Can't list the classes in {}", location, t)
			}
		}
		// Ranks always come from PREFIXES, even under LOW. For example,
		// androidx.compose.ui.Modifier ranks 1, and a name under no family sorts last.
		val ordered = classes.sortedBy { priority(it) } // stable: keeps discovery order within a family
		// The cap is applied after sorting, so the classes it drops come from the lowest-priority
		// families.
		val capped = if (ordered.size > profile.maxClasses) ordered.subList(0, profile.maxClasses) else ordered
		var loaded = 0
		var failed = 0
		val failures = ArrayList<String>()
		for (name in capped) {
			val failure = load(name, loader)
			if (failure == null) loaded++
			else {
				failed++; failures += "$name ($failure)"
			}
			// Give other threads a chance to run every few classes.
			if (profile.yieldEvery > 0 && (loaded + failed) % profile.yieldEvery == 0) Thread.yield()
		}
		if (failed > 0) LOG.debug("Warm-up could not load {} classes: {}", failures.size, failures)
		return Result(loaded, failed, System.nanoTime() - startedNanos)
	}

	/**
	 * Index of the first family in [PREFIXES] the name sits under, or the number of families when none matches.
	 */
	private fun priority(name: String): Int {
		// Names are dotted binary names, but the families are written with slashes.
		val slash = name.replace('.', '/')
		val rank = PREFIXES.indexOfFirst { slash.startsWith(it) }
		return if (rank < 0) PREFIXES.size else rank
	}

	/** Index every wanted class under [prefixes] in [path] (a directory or an archive). */
	private fun collect(path: Path, prefixes: Array<String>, out: MutableSet<String>) {
		// An archive is opened as a zip file system, and use closes it once the scan ends.
		if (Files.isDirectory(path)) scan(path, prefixes, out)
		else FileSystems.newFileSystem(path, null as ClassLoader?).use { scan(it.getPath("/"), prefixes, out) }
	}

	private fun scan(root: Path, prefixes: Array<String>, out: MutableSet<String>) {
		// Files.walk holds open directory handles until the stream is closed.
		Files.walk(root).use { stream ->
			for (entry in stream) {
				// Separators are normalised so that Windows backslashes still match the
				// slash-based prefixes.
				val relative = root.relativize(entry).toString().replace('\\', '/')
				if (!wanted(relative, prefixes)) continue
				// For example, androidx/compose/ui/Modifier$Companion.class becomes
				// androidx.compose.ui.Modifier$Companion.
				out += relative.substring(0, relative.length - ".class".length).replace('/', '.')
			}
		}
	}

	private fun wanted(relative: String, prefixes: Array<String>): Boolean {
		// META-INF is excluded, which also drops multi-release copies under META-INF/versions.
		if (!relative.endsWith(".class") || relative.endsWith("module-info.class")
			|| relative.startsWith("META-INF/")
		) return false
		if (prefixes.none(relative::startsWith)) return false
		// Skip fragments match anywhere in the path, not only at its start.
		return SKIPPED.none(relative::contains)
	}

	/** `null` on success; otherwise the failure's simple class name. */
	private fun load(name: String, loader: ClassLoader?): String? = try {
		// With initialize false, static initialisers don't run. A null loader means the bootstrap
		// loader.
		Class.forName(name, /* initialize = */ false, loader)
		null
	} catch (t: Exception) {
		t.javaClass.simpleName
	} catch (t: LinkageError) {
		t.javaClass.simpleName
	}
}
