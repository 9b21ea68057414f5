package org.melmevik.compose.render

import org.apache.logging.log4j.LogManager
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.host.HostErrors
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.imageio.stream.MemoryCacheImageInputStream

/**
 * Loads, caches and evicts images for the host.
 *
 * Images come from a mod's resources, from files, from raw bytes, or from a URL.
 * Asynchronous loads run on a small background pool, with URLs on a pool of their own.
 *
 * Loaded bitmaps live in a least-recently-used cache bounded by entry count and by
 * pixel bytes.
 *
 * A failed load is remembered so it is not retried on every request, but a transient
 * URL failure is retried after a backoff. Any other failure is treated as permanent
 * until the image is evicted.
 */
object ImageLoader {

    private val LOGGER = LogManager.getLogger("PolyCompose/Images")

    // Images registered with put(), keyed by owner and key.
    private val custom = ConcurrentHashMap<CustomKey, PolyBitmap>()
    // Loaded bitmaps and remembered failures by source key. Access-ordered, so
    // iteration starts at the least recently used entry.
    // Guarded by `synchronized(loaded)`, together with `inFlight`,
    // `loadedBytes` and `generation`.
    private val loaded = LinkedHashMap<Any, Any>(64, 0.75f, true)
    // Pending loads by source key, so concurrent loads of one image share a fetch.
    private val inFlight = HashMap<Any, CompletableFuture<PolyBitmap>>()
    /**
     * Sum of sizeOf over every value in loaded; kept in step by store and every removal.
     */
    private var loadedBytes = 0L
    // Bumped by every eviction; a load started under an older generation is not stored.
    private var generation = 0L
    private const val MAX_LOADED = 256
    /**
     * 134,217,728 bytes.
     */
    private const val MAX_LOADED_BYTES = 128L * 1024 * 1024

    /** Largest download accepted for a URL image, in bytes. */
    @JvmStatic
    @Volatile
    var maxDownloadBytes: Long = 16L * 1024 * 1024

    /** Largest pixel count accepted for an untrusted image. */
    @JvmStatic
    @Volatile
    var maxImagePixels: Long = 4096L * 4096

    private val WORKERS = 2

    private val FETCH_WORKERS = 2

    private val WORKER_IDLE_SECONDS = 30L

    /**
     * 2 seconds.
     */
    private val FIRST_RETRY_NANOS = 2_000_000_000L

    /**
     * 300 seconds, the longest backoff.
     */
    private val MAX_RETRY_NANOS = 300_000_000_000L

    /**
     * Marks a failure that is never retried.
     */
    private val NEVER = Long.MAX_VALUE

    /**
     * Created on first use, so no threads exist until an async load is made.
     */
    private val executor by lazy { newPool(name = "PolyCompose Images", size = WORKERS) }

    private val fetchExecutor by lazy { newPool(name = "PolyCompose Image Fetch", size = FETCH_WORKERS) }

    private fun newPool(name: String, size: Int): ExecutorService {
        val count = AtomicInteger()
        val loader = ImageLoader::class.java.classLoader
        // Core and max are equal with an unbounded queue, so the pool never exceeds size threads;
        // extra tasks wait in the queue.
        return ThreadPoolExecutor(
            size, size,
            WORKER_IDLE_SECONDS, TimeUnit.SECONDS,
            LinkedBlockingQueue()
        ) { task ->
            Thread(task, "$name #${count.incrementAndGet()}").apply {
                // Daemon threads do not keep the JVM running.
                isDaemon = true
                priority = Thread.NORM_PRIORITY - 1
                // Workers use this class's loader, not that of whichever thread first used the
                // pool.
                contextClassLoader = loader
            }
        }.apply { allowCoreThreadTimeOut(true) }
    }

    private inline fun load(key: Any, source: String, decode: () -> PolyBitmap?): PolyBitmap? {
        // A cached Failure gives null here without decoding again, whatever its retry time.
        val started = synchronized(loaded) {
            loaded[key]?.let { return it as? PolyBitmap }
            generation
        }
        // Decode outside the lock so a slow decode does not stall other
        // lookups. Two threads may decode the same image; only the store
        // happens under the lock.
        val decoded = try {
            decode().also { if (it == null) LOGGER.warn("Image {} was not found or could not be decoded", source) }
        } catch (t: Throwable) {
            // VM errors propagate instead of being cached as an image failure.
            if (t is VirtualMachineError) throw t
            // A missing or broken image is logged, not thrown to the caller.
            HostErrors.warn("Failed to load image $source", t, LOGGER)
            null
        }
        // The outcome is cached too. A failure is permanent (NEVER) until the
        // image is evicted or the cache cleared.
        synchronized(loaded) {
            // A synchronous failure is never retried; attempts starts at 1.
            // After an eviction or clear the outcome is returned but not cached.
            if (generation == started) {
                store(key, decoded ?: Failure(ImageLoadException("Image $source could not be loaded", false), NEVER, 1))
            }
        }
        return decoded
    }

    // Every cache write goes through here so the byte budget has one owner.
    // An oversized value (bigger than the whole budget) is still stored: the
    // cache always keeps at least one entry.
    // Locking contract: caller holds synchronized(loaded).
    private fun store(key: Any, value: Any) {
        // A replaced value's bytes come off the total before the new value's go on.
        loaded.put(key, value)?.let { loadedBytes -= it.sizeOf() }
        loadedBytes += value.sizeOf()
        val entries = loaded.entries.iterator()
        // Entries go from least recently used; the entry just stored is the most recent, and size
        // > 1 keeps it even when it alone exceeds the budget.
        while ((loaded.size > MAX_LOADED || loadedBytes > MAX_LOADED_BYTES) && loaded.size > 1 && entries.hasNext()) {
            loadedBytes -= entries.next().value.sizeOf()
            entries.remove()
        }
    }

    // Weight of one cache entry: the pixel bytes of a bitmap, zero for anything else.
    private fun Any.sizeOf(): Long = (this as? PolyBitmap)?.pixels?.size?.toLong() ?: 0L

    /** Loads an image from the classpath of [loader]; null when it is missing or undecodable. */
    fun fromResource(path: String, loader: ClassLoader? = null): PolyBitmap? {
        // A null loader falls back to this class's loader.
        val cl = loader ?: ImageLoader::class.java.classLoader
        return load(ResourceKey(cl, path), path) {
            (cl?.getResourceAsStream(path) ?: ImageLoader::class.java.getResourceAsStream(path))
                ?.use { fromBytes(it.readBytes()) }
        }
    }

    /** Loads an image from an absolute file path on disk; null when it is missing or undecodable. */
    fun fromFile(path: String): PolyBitmap? =
        load(FileKey(path), path) { fromBytes(File(path).readBytes()) }

    /** Decodes an image from encoded bytes already in memory; null when it cannot be decoded. */
    fun fromBytes(bytes: ByteArray): PolyBitmap? = PolyBitmap.decode(bytes)

    /** Registers [image] under [key], unscoped (shared across mods); it stays until [evictKey] or [clear]. */
    fun put(key: String, image: PolyBitmap) {
        custom[CustomKey(null, key)] = image
    }

    /** Registers [image] under [key] for [owner]; [clear] with the same owner drops it. */
    fun put(owner: ClassLoader, key: String, image: PolyBitmap) {
        custom[CustomKey(owner, key)] = image
    }

    /** Looks up an image previously registered with [put], or null. */
    fun get(key: String): PolyBitmap? = custom[CustomKey(null, key)]

    /**
     * Looks up an image registered with put for owner, or null.
     */
    fun get(owner: ClassLoader, key: String): PolyBitmap? = custom[CustomKey(owner, key)]

    private val fetchers = CopyOnWriteArrayList<ImageFetcher>()

    /**
     * Registers [fetcher]: it is asked BEFORE the built-in URL connection,
     * so a host can route URLs through its own network layer. Last
     * registered is tried first.
     *
     * The contract: return bytes for a URL you handle, or null to let the
     * next fetcher, or the built-in, answer. An [IOException] is a transient
     * failure and is retried with backoff. Any other exception fails the load
     * and is reported through [HostCallbacks]. Bytes returned past
     * [maxDownloadBytes] are rejected as a size-limit failure.
     *
     * Returns a handle whose [AutoCloseable.close] UNREGISTERS the fetcher.
     */
    fun registerFetcher(fetcher: ImageFetcher): AutoCloseable {
        // Index 0, so the last registered fetcher is tried first.
        fetchers.add(0, fetcher)
        return AutoCloseable { fetchers.remove(fetcher) }
    }

    /** The decoded image for [source] if it is cached, or null. */
    fun cached(source: ImageSource): PolyBitmap? = synchronized(loaded) { loaded[source.key] as? PolyBitmap }

    /** Loads and decodes [source] synchronously; null when it cannot be loaded. */
    fun loadBlocking(source: ImageSource): PolyBitmap? = try {
        // Only a failed load becomes null; interruption and cancellation still propagate.
        loadAsync(source).get()
    } catch (_: ExecutionException) {
        null
    }

    /** Loads and decodes [source] off the calling thread, on a background worker. */
    fun loadAsync(source: ImageSource): CompletableFuture<PolyBitmap> {
        val key = source.key
        synchronized(loaded) {
            when (val hit = loaded[key]) {
                is PolyBitmap -> return CompletableFuture.completedFuture(hit)
                // A failure is answered from the cache until its retry time
                // comes; NEVER marks a permanent failure.
                is Failure -> if (System.nanoTime() - hit.retryAt < 0 || hit.retryAt == NEVER) {
                    return CompletableFuture.failedFuture(hit.error)
                }
                else -> Unit // No entry, or a retryable failure now due.
            }
            // A copy, so a caller that completes or cancels its future cannot complete the shared
            // one other waiters depend on.
            inFlight[key]?.let { return it.copy() }
            val future = CompletableFuture<PolyBitmap>()
            inFlight[key] = future
            val started = generation
            // URLs load on the fetch pool, everything else on the decode pool.
            val pool = if (source is ImageSource.Url) fetchExecutor else executor
            pool.execute { resolve(source, future, started) }
            return future.copy()
        }
    }

    /**
     * Milliseconds until a failed [source] may be retried: 0 when no failure is
     * cached for it, null when it is never retried.
     */
    fun retryDelayMillis(source: ImageSource): Long? {
        // A cached bitmap, like no entry at all, gives 0.
        val failure = synchronized(loaded) { loaded[source.key] as? Failure } ?: return 0L
        if (failure.retryAt == NEVER) return null
        // A retry time already passed gives 0 rather than a negative delay.
        return TimeUnit.NANOSECONDS.toMillis((failure.retryAt - System.nanoTime()).coerceAtLeast(0))
    }

    private fun resolve(source: ImageSource, future: CompletableFuture<PolyBitmap>, started: Long) {
        val key = source.key
        val result: Any = try {
            decode(source, read(source))
        } catch (t: Throwable) {
            // A VirtualMachineError is not cached: the pending load is dropped,
            // its waiters fail, and the error is rethrown.
            if (t is VirtualMachineError) {
                // Removed first so later loads start fresh instead of joining a future that failed
                // with this error.
                synchronized(loaded) { inFlight.remove(key, future) }
                future.completeExceptionally(t)
                throw t
            }
            // Only a transient URL failure is retried; any other failure
            // gets retryAt = NEVER.
            val previous = synchronized(loaded) { loaded[key] as? Failure }?.attempts ?: 0
            // Parsed as Url && (retryable ?: is IOException): for a URL, an ImageLoadException
            // decides by its own flag, and any other throwable is retried only when it is an
            // IOException.
            val retry = source is ImageSource.Url && (t as? ImageLoadException)?.retryable ?: (t is IOException)
            Failure(
                error = t,
                retryAt = if (retry) System.nanoTime() + backoff(previous) else NEVER,
                attempts = previous + 1,
            )
                .also {
                    // Log only the first failure of a source, not each retry.
                    if (previous == 0) HostErrors.warn("Failed to load image ${source.description}", t, LOGGER)
                }
        }
        synchronized(loaded) {
            // Two-argument remove: if an eviction already replaced this pending load with a newer
            // one, the newer entry is left in place.
            inFlight.remove(key, future)
            // After an eviction or clear the result still completes this load's waiters but is not
            // cached.
            if (generation == started) store(key, result)
        }
        if (result is PolyBitmap) future.complete(result)
        else future.completeExceptionally((result as Failure).error)
    }

    /**
     * Delay before the next retry, shifted two bits per earlier attempt with the shift capped at
     * 8: attempts 0, 1, 2 and 3 give 2 s, 8 s, 32 s and 128 s; from 4 on, 2 s shl 8 is 512 s,
     * which is capped to 300 s. The shift cap keeps the Long from overflowing.
     */
    private fun backoff(attempts: Int): Long = (FIRST_RETRY_NANOS shl (attempts * 2).coerceAtMost(8))
        .coerceAtMost(MAX_RETRY_NANOS)

    private fun read(source: ImageSource): ByteArray = when (source) {
        is ImageSource.Resource -> {
            val loader = source.resolvedLoader
            (loader?.getResourceAsStream(source.path) ?: ImageLoader::class.java.getResourceAsStream(source.path))
                ?.use { it.readBytes() }
                ?: throw ImageLoadException("Image resource ${source.path} was not found", false)
        }
        is ImageSource.File -> {
            val file = File(source.path)
            if (file.isFile) file.readBytes() else throw ImageLoadException("Image file ${source.path} was not found", false)
        }
        is ImageSource.Bytes -> source.bytes
        is ImageSource.Url -> fetch(source.url)
    }

    private fun fetch(url: String): ByteArray {
        val limit = maxDownloadBytes
        for (fetcher in fetchers) {
            // A fetcher disabled by the host is skipped, not removed.
            if (HostCallbacks.isDisabled(fetcher)) continue
            val bytes = try {
                fetcher.fetch(url, limit)
            } catch (e: IOException) {
                // An I/O failure is transient: rethrown as is so the load is
                // retried with backoff.
                throw e
            } catch (t: Throwable) {
                if (t is VirtualMachineError) throw t
                HostCallbacks.failed(fetcher, "Image fetcher", t)
                throw ImageLoadException("Image fetcher ${fetcher::class.java.name} failed for $url", cause = t)
            }
            // Null is a decline, not a miss: fall through to the next
            // fetcher, ending at the built-in.
            val body = bytes ?: continue
            // The limit read once above is used throughout, so a concurrent change to
            // maxDownloadBytes cannot apply mid-fetch.
            if (body.size > limit) throw ImageLoadException("$url is ${body.size} bytes, over the $limit byte limit", false)
            return body
        }
        // Reached only when every enabled fetcher declined.
        return UrlConnectionFetcher.fetch(url, limit)
    }

    private fun decode(source: ImageSource, bytes: ByteArray): PolyBitmap {
        // Untrusted sources get their dimensions checked before decoding.
        if (source.untrusted) checkDimensions(source, bytes)
        val image = fromBytes(bytes) ?: throw ImageLoadException("Image ${source.description} could not be decoded", false)
        // Checked again after decoding, since the header check is skipped when no reader matches
        // or the header cannot be read. Long arithmetic: 65536 x 65536 would overflow an Int.
        if (source.untrusted && image.width.toLong() * image.height > maxImagePixels) {
            throw ImageLoadException("Image ${source.description} is ${image.width}x${image.height}, over the pixel limit", false)
        }
        return image
    }

    private fun checkDimensions(source: ImageSource, bytes: ByteArray) {
        MemoryCacheImageInputStream(ByteArrayInputStream(bytes)).use { input ->
            val readers = ImageIO.getImageReaders(input)
            // With no matching reader the check is skipped and decoding decides.
            if (!readers.hasNext()) return
            val reader = readers.next() ?: return
            // Only the header is read to get the dimensions.
            val pixels = try {
                reader.setInput(input)
                // toLong before multiplying so large dimensions cannot overflow.
                reader.getWidth(0).toLong() * reader.getHeight(0)
            } catch (e: IOException) {
                // An unreadable header is left for the decoder to report.
                return
            } finally {
                // Always disposed, including on the early return from the catch.
                reader.dispose()
            }
            if (pixels > maxImagePixels) throw ImageLoadException("Image ${source.description} has $pixels pixels, over the pixel limit", false)
        }
    }

    /** Drops every cached and pending image whose resource path, file path or URL is [resourcePath], so the next load re-reads it. */
    fun evict(resourcePath: String) {
        synchronized(loaded) {
            // A load begun before this call must not resurrect the
            // evicted value when its store lands.
            generation++
            val iterator = loaded.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val key = entry.key
                // Bytes and identity keys never match a path or URL.
                val match = key is ResourceKey && key.path == resourcePath
                    || key is FileKey && key.path == resourcePath
                    || key is UrlKey && key.url == resourcePath
                if (match) {
                    loadedBytes -= entry.value.sizeOf()
                    iterator.remove()
                }
            }
            // Later loads start a fresh fetch instead of joining a pending one.
            inFlight.keys.removeIf { key ->
                key is ResourceKey && key.path == resourcePath
                    || key is FileKey && key.path == resourcePath
                    || key is UrlKey && key.url == resourcePath
            }
        }
    }

    /** Drops the cached and pending loads of one [source], so the next load re-reads it. */
    fun evict(source: ImageSource) {
        synchronized(loaded) {
            generation++
            loaded.remove(source.key)?.let { loadedBytes -= it.sizeOf() }
            // The running load's own remove later finds nothing; its waiters still get its result,
            // which is not stored.
            inFlight.remove(source.key)
        }
    }

    /** Removes one image registered with [put]. */
    fun evictKey(key: String) {
        custom.remove(CustomKey(null, key))
    }

    fun evictKey(owner: ClassLoader, key: String) {
        custom.remove(CustomKey(owner, key))
    }

    /**
     * Clears every mod's registered and loaded images. Prefer the
     * owner-scoped overload, which clears only one mod's images.
     */
    @Deprecated(
        message = "Clears every mod's images. Use clear(owner) to clear only your own.",
        replaceWith = ReplaceWith("clear(owner)"),
    )
    fun clear() {
        // A concurrent map, so cleared outside the loaded lock.
        custom.clear()
        synchronized(loaded) {
            // The bump keeps loads still running from storing into the
            // cleared cache.
            generation++
            loaded.clear()
            inFlight.clear()
            // Reset directly, since every entry was just removed.
            loadedBytes = 0L
        }
    }

    /** Clears only the images the mod at [owner] owns: its [put] images and its resource and bytes loads. */
    fun clear(owner: ClassLoader) {
        // Identity comparison; unscoped images with a null owner are never removed here.
        custom.keys.removeIf { it.owner === owner }
        synchronized(loaded) {
            generation++
            val iterator = loaded.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val owned = when (val key = entry.key) {
                    is ResourceKey -> key.loader === owner
                    is BytesKey -> key.owner === owner
                    else -> false
                }
                if (owned) {
                    loadedBytes -= entry.value.sizeOf()
                    iterator.remove()
                }
            }
            inFlight.keys.removeIf {
                when (it) {
                    is ResourceKey -> it.loader === owner
                    is BytesKey -> it.owner === owner
                    else -> false
                }
            }
        }
    }

    /** Key of an image registered with [ImageLoader.put]; [owner] is null for unscoped images. */
    private data class CustomKey(val owner: ClassLoader?, val key: String)
    /**
     * The loader is part of the key, so one path in two mods caches separately.
     */
    data class ResourceKey(val loader: ClassLoader?, val path: String)

    data class FileKey(val path: String)
    class IdentityKey(val bytes: ByteArray) {
        /**
         * Identity equality: two arrays with equal contents are separate entries, and changing an
         * array's contents does not move its entry.
         */
        override fun equals(other: Any?): Boolean = other is IdentityKey && other.bytes === bytes
        override fun hashCode(): Int = System.identityHashCode(bytes)
    }

    data class BytesKey(val owner: ClassLoader?, val key: String)
    data class UrlKey(val url: String)
    /**
     * retryAt is a System.nanoTime value, or NEVER.
     */
    private class Failure(val error: Throwable, val retryAt: Long, val attempts: Int)
}
