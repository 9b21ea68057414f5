package org.melmevik.compose.minecraft.mc

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshots.Snapshot

import com.mojang.authlib.GameProfile

import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit

import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_1068
import net.minecraft.class_2960
import net.minecraft.class_310

import org.melmevik.compose.minecraft.platform.BackgroundTasks
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.platform.RenderThread
import org.melmevik.compose.render.FilterQuality
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.RenderContext
import org.slf4j.LoggerFactory

/**
 * The Minecraft player-head face source: extracts the face (and hat) layers from a player's skin texture and
 * caches them as [McSkinLayers].
 *
 * A player's skin is resolved in this order: the skin the client itself renders for them, then the skin
 * fetched from Mojang's session server, then the game's default skin for their id.
 *
 * - **Shared cache.** Every `face()`/`layers()` call site shares one cache per player, capped at
 *   [MAX_ENTRIES] entries. The rendered client skin is re-checked at most every [CLIENT_RECHECK_NS] on a
 *   lookup, and on every [TICK_INTERVAL]th client tick for players used within [ACTIVE_NS].
 * - **Bounded requests.** At most [MAX_CONCURRENT_FETCHES] fetches run at a time, off the render thread; a
 *   failed fetch is retried on a growing backoff and given up on after [MAX_ATTEMPTS] attempts.
 * - **Off the render thread.** Callers get the interim result ([defaultLayers]) synchronously and the fetched
 *   skin on a later frame; [revision] bumps when it lands.
 *
 * Each layer keeps at most [MAX_LAYER_SCALE] pixels per skin pixel, and native textures larger than
 * [MAX_SKIN_SIDE] on a side are not read.
 */
object McPlayerFaces {
    private val LOG = LoggerFactory.getLogger("PolyCompose/PlayerFaces")
    private const val MAX_ENTRIES = 256
    private const val MAX_LAYER_SCALE = 8
    private const val TIMEOUT_MS = 8000
    private const val MAX_ATTEMPTS = 6
    private const val MAX_CONCURRENT_FETCHES = 4
    private const val RETRY_BASE_MS = 15_000L
    private const val RETRY_MAX_MS = 600_000L
    private const val CLIENT_RECHECK_NS = 1_000_000_000L
    private const val UNREADABLE_RETRY_NS = 1_000_000_000L
    private const val ACTIVE_NS = 10_000_000_000L
    private const val IDLE_NS = 30_000_000_000L
    private const val TICK_INTERVAL = 20
    private const val MAX_SKIN_SIDE = 4096

    private val TEXTURES_VALUE = Regex("\"name\"\\s*:\\s*\"textures\"\\s*,\\s*\"value\"\\s*:\\s*\"([^\"]+)\"")
    private val SKIN_URL = Regex("\"SKIN\"\\s*:\\s*\\{\\s*\"url\"\\s*:\\s*\"([^\"]+)\"")

    /**
     * Bumps whenever a face resolves or is invalidated, so a composition that asked while the texture was
     * still missing recomposes and asks again instead of caching the miss.
     */
    private val revisionState = mutableIntStateOf(0)

    /**
     * Read [revisionState] from a composition to re-run when a resolved face arrives.
     */
    @JvmStatic
    val revision: Int get() = revisionState.intValue

    private val entries: LinkedHashMap<UUID, Entry> = lru()
    private val fetchQueue = ArrayDeque<Entry>()
    private var activeFetches = 0
    private val defaults: LinkedHashMap<String, McSkinLayers?> = lru()
    private val textures: LinkedHashMap<String, TextureLayers> = lru()
    private var tickHook: AutoCloseable? = null
    private var reloadHook: AutoCloseable? = null

    @Volatile
    private var hooksQueued = false
    private var ticks = 0

    /**
     * The id of the signed-in user, or null when it cannot be read.
     */
    @JvmStatic
    fun localPlayerId(): UUID? = runCatching { class_310.method_1551().method_1548().method_44717() }.getOrNull()

    /**
     * The face (or composited face + hat) of [id], null until resolved. See [layers] for the resolution order.
     */
    @JvmStatic
    @JvmOverloads
    fun face(id: UUID?, hat: Boolean = true): PolyBitmap? = layers(id)?.let { if (hat) it.flattened else it.face }

    /**
     * The face (or composited face + hat) of the player with [profile]'s id, null until resolved.
     */
    @JvmStatic
    fun face(profile: GameProfile, hat: Boolean): PolyBitmap? = face(profile.id(), hat)

    /**
     * Resolves [id]'s layers, or the local player's ([localPlayerId]) when [id] is null. The resolution order
     * is the rendered client skin (re-checked on the render thread), then the skin fetched from Mojang, then
     * the game's default skin ([defaultLayers]). Null when no id is known or no skin could be built.
     */
    @JvmStatic
    fun layers(id: UUID?): McSkinLayers? {
        // A null id falls back to the local player. Without either, nothing is cached or fetched.
        val target = id ?: localPlayerId() ?: return null
        ensureHooks()
        val now = System.nanoTime()
        val entry = synchronized(entries) {
            entries.getOrPut(target) { Entry(target) }
        }
        entry.lastUsed = now
        // The rendered skin is only read on the render thread. Other threads see whatever the last
        // refresh stored.
        if (RenderThread.isCurrent()) refreshClient(entry, now)
        // The rendered client skin takes precedence over the fetched one.
        entry.client?.let { return it }
        ensureFetch(entry)
        return entry.fetched ?: defaultLayers(target)
    }

    /**
     * The game's default skin for [id], read from the game's resources and cached until [invalidate].
     */
    @JvmStatic
    fun defaultLayers(id: UUID): McSkinLayers? {
        ensureHooks()
        val (namespace, path) = defaultSkin(id)
        val key = "$namespace:$path"
        synchronized(defaults) {
            // containsKey tells a cached null (the resource could not be built) apart from a key
            // that was never looked up, so a missing default is not read again on every call.
            if (defaults.containsKey(key)) return defaults[key]
        }
        // The image is read outside the lock, so two callers may both build the same key. The last
        // write wins.
        val bitmap = McResources.image(namespace, path)
        // Default skins always get an opaque face.
        val layers = if (bitmap != null) buildLayers(key, bitmap, opaqueFace = false.not()) else null
        synchronized(defaults) { defaults[key] = layers }
        return layers
    }

    /**
     * Resolves the layers of the skin texture registered at the resource location [texture], falling back to
     * the game's resources. Results are cached: a loaded one is re-read on the render thread once the texture
     * object registered at its location changes, any other one is retried after [UNREADABLE_RETRY_NS].
     */
    @JvmStatic
    fun layers(texture: String): McSkinLayersResult {
        ensureHooks()
        val now = System.nanoTime()
        val render = RenderThread.isCurrent()
        val known = synchronized(textures) { textures[texture] }
        if (known != null) when (val result = known.result) {
            // A loaded skin stays valid while the same texture object is registered at its location.
            is McSkinLayersResult.Loaded -> if (!render || known.location == null
                || textureOwner(known.location) === known.owner) return result
            // Any other result earns another look once a moment has passed, so it cannot spin per frame.
            else -> if (now - known.readAt < UNREADABLE_RETRY_NS) return result
        }
        // Textures are only read on the render thread.
        if (!render) return McSkinLayersResult.Pending
        // An unparseable location is returned before caching, so it is parsed again on every call.
        val location = parse(texture) ?: return McSkinLayersResult.Unreadable
        val result = when (download(location)) {
            Download.PENDING -> McSkinLayersResult.Pending
            Download.FAILED -> McSkinLayersResult.Unreadable
            Download.DONE -> {
                val skin = readTexture(location)
                    ?: McResources.image(location.method_12836(), location.method_12832())
                val layers = skin?.let { buildLayers(texture, it, opaqueFace = false) }
                when {
                    layers != null -> McSkinLayersResult.Loaded(layers)
                    awaitingUpload(location) -> McSkinLayersResult.Pending
                    else -> McSkinLayersResult.Unreadable
                }
            }
        }
        synchronized(textures) {
            // The owner is recorded only for a loaded result, which is the only kind checked
            // against it.
            textures[texture] = TextureLayers(result, now, location, (result as? McSkinLayersResult.Loaded)?.let { textureOwner(location) })
        }
        return result
    }

    /**
     * Draws [layers]'s face (with the hat composited over it when present and [hat] is true) into the
     * [w]x[h] box at [x], [y] without filtering. Nothing is drawn for an empty box.
     */
    @JvmStatic
    @JvmOverloads
    fun draw(ctx: RenderContext, layers: McSkinLayers, x: Float, y: Float, w: Float, h: Float, hat: Boolean = true) {
        if (w <= 0f || h <= 0f) return
        ctx.image(if (hat && layers.hasHat) layers.flattened else layers.face, x, y, w, h, FilterQuality.None)
    }

    /**
     * Draws [layers]'s head in [style] into the [size]px square with its top-left corner at [x], [y]. [flip]
     * mirrors the head vertically; [tint] multiplies the head, and a fully transparent [tint] skips the draw.
     */
    @JvmStatic
    @JvmOverloads
    fun drawHead(
        ctx: RenderContext, layers: McSkinLayers, x: Float, y: Float, size: Float,
        style: McHeadStyle = McHeadStyle.FLAT, flip: Boolean = false, tint: Int = -1,
    ) {
        // Tint alpha is its top byte. The default -1 (0xFFFFFFFF) is opaque white and draws the
        // head unchanged.
        if (size <= 0f || (tint ushr 24) == 0) return
        // The layered style lets the hat stick out of the head by a sixteenth of its size on each side.
        val overhang = if (style == McHeadStyle.LAYERED && layers.hasHat) size / 16f else 0f
        // For example, a size of 32 with a hat gives an overhang of 2, so a 36 px square is drawn
        // at x - 2, y - 2.
        val side = size + 2f * overhang
        // Flipping is top/bottom only, signalled with the V coordinates.
        val v0 = if (flip) 1f else 0f
        ctx.renderer.image(
            bitmap = layers.bitmap(style),
            x = x - overhang,
            y = y - overhang,
            w = side,
            h = side,
            u0 = 0f, v0 = v0, u1 = 1f, v1 = 1f - v0,
            tint = tint,
            filter = FilterQuality.None,
        )
    }

    /**
     * Drops every cached skin so it is re-read (e.g. after the resource packs change). Fetched Mojang skins
     * are kept.
     */
    @JvmStatic
    fun invalidate() {
        synchronized(defaults) { defaults.clear() }
        synchronized(textures) { textures.clear() }
        synchronized(entries) {
            for (entry in entries.values) {
                entry.client = null
                // A null key makes the next refreshClient rebuild even when the location is
                // unchanged.
                entry.clientKey = null
                entry.clientTexture = null
                entry.clientCheckedAt = 0L
                // Layers observed from the default location are dropped because a reloaded
                // resource pack may have repainted them. Other observed skins are kept as the
                // fallback.
                if (entry.observedDefault) entry.observed = null
            }
        }
        bump()
    }

    private fun ensureHooks() {
        if (!RenderThread.isCurrent()) {
            // Hooks are only registered on the render thread. hooksQueued keeps off-thread callers
            // from scheduling more than one registration at a time.
            if ((reloadHook == null || tickHook == null) && !hooksQueued) {
                hooksQueued = true
                RenderThread.schedule {
                    hooksQueued = false
                    ensureHooks()
                }
            }
            return
        }
        if (reloadHook == null) reloadHook = HostEvents.onResourcesReloaded { invalidate() }
        if (tickHook == null) tickHook = HostEvents.onClientTick { onTick() }
    }

    private fun onTick() {
        // Only every TICK_INTERVALth tick does any work.
        if (++ticks % TICK_INTERVAL != 0) return
        val now = System.nanoTime()
        // Takes a snapshot under the lock so refreshing runs without holding it.
        val recent = synchronized(entries) { entries.values.filter { now - it.lastUsed < ACTIVE_NS } }
        if (recent.isNotEmpty()) {
            for (entry in recent) refreshClient(entry, now, force = true)
        } else if (synchronized(entries) { entries.values.none { now - it.lastUsed < IDLE_NS } }) {
            // Nothing has asked for a while: stop watching rather than poll every player ever seen.
            tickHook?.close()
            tickHook = null
        }
    }

    private fun refreshClient(entry: Entry, now: Long, force: Boolean = false) {
        // Lookups re-check at most once per CLIENT_RECHECK_NS. Tick refreshes pass force and skip
        // the throttle.
        if (!force && now - entry.clientCheckedAt < CLIENT_RECHECK_NS) return
        entry.clientCheckedAt = now
        val location = runCatching { clientSkin(entry.id) }.getOrNull()
        val key = location?.toString()
        val texture = location?.let { textureOwner(it) }
        // Same location and the same registered texture object means nothing visible changed, so
        // the layers are not rebuilt.
        if (key != null && key == entry.clientKey && texture === entry.clientTexture) return
        // A resource pack may repaint the default skin under the same location, so the registered texture is
        // read first and the default layers only serve when it cannot be.
        val read = when {
            location == null || download(location) != Download.DONE -> null
            key == defaultKey(entry.id) -> replacedDefault(location)
                ?.let { buildLayers(key, it, opaqueFace = true) } ?: defaultLayers(entry.id)
            else -> runCatching {
                // The registered texture when it is resident, else the game's own resource.
                readTexture(location) ?: McResources.image(location.method_12836(), location.method_12832())
            }.getOrNull()?.let { buildLayers(key!!, it, opaqueFace = true) }
        }?.also {
            entry.observed = it
            entry.observedDefault = key == defaultKey(entry.id)
        }
        // The key and texture are stored only after a successful read, so a failed read is tried
        // again on the next check instead of being skipped.
        entry.clientKey = read?.let { key }
        entry.clientTexture = read?.let { texture }
        // Without a readable rendered skin, keep the last one observed, or the default skin when that was it.
        val client = read ?: entry.observed ?: if (entry.observedDefault) defaultLayers(entry.id) else null
        // Identity check: an unchanged result does not bump the revision.
        if (client === entry.client) return
        entry.client = client
        bump()
    }

    private fun ensureFetch(entry: Entry) {
        // Checking and setting fetching under the entry's lock lets only one caller queue a given
        // player.
        synchronized(entry) {
            if (entry.settled || entry.fetching) return
            entry.fetching = true
        }
        enqueueFetch(entry)
    }

    private fun enqueueFetch(entry: Entry) {
        synchronized(fetchQueue) { fetchQueue.addLast(entry) }
        pumpFetches()
    }

    private fun pumpFetches() {
        while (true) {
            val entry = synchronized(fetchQueue) {
                // The cap check and the removal share one lock, so no more than
                // MAX_CONCURRENT_FETCHES tasks are ever submitted at once.
                if (activeFetches >= MAX_CONCURRENT_FETCHES) return
                fetchQueue.removeFirstOrNull()?.also { activeFetches++ } ?: return
            }
            BackgroundTasks.submit {
                try {
                    fetch(entry)
                } finally {
                    // The slot is freed before pumping again, so the next queued entry can start
                    // even when this fetch threw.
                    synchronized(fetchQueue) { activeFetches-- }
                    pumpFetches()
                }
            }
        }
    }

    private fun fetch(entry: Entry) {
        val outcome = runCatching { download(entry.id) }
        val layers = outcome.getOrNull()
        // Success includes a null result (no profile, no textures value or no skin), which settles
        // the entry for good. Only a thrown failure is retried.
        if (outcome.isSuccess) {
            // The result is published on the render thread, where the rest of the entry's state is
            // read.
            RenderThread.schedule {
                entry.fetched = layers
                entry.settled = true
                entry.fetching = false
                // A result without a skin changes nothing that is drawn.
                if (layers != null) bump()
            }
        } else {
            LOG.debug("Failed to load the skin of {}", entry.id, outcome.exceptionOrNull())
            // Runs off the render thread. fetching stays true through the backoff, so ensureFetch
            // cannot queue the entry a second time while a retry is pending.
            entry.attempts++
            if (entry.attempts >= MAX_ATTEMPTS) {
                // Give up for good.
                entry.settled = true
                entry.fetching = false
                return
            }
            // Doubles the wait per failed attempt and caps it at RETRY_MAX_MS: attempt 1 waits 15
            // s, 2 waits 30 s, 3 waits 60 s, 4 waits 120 s and 5 waits 240 s. The sixth failure
            // gives up before reaching here, so with these constants the cap is never hit.
            val delay = (RETRY_BASE_MS shl (entry.attempts - 1)).coerceAtMost(RETRY_MAX_MS)
            BackgroundTasks.schedule({ enqueueFetch(entry) }, delay, TimeUnit.MILLISECONDS)
        }
    }

    // --- internals -------------------------------------------------------------------------------------------

    /**
     * Fetches and parses [id]'s raw skin off the render thread (network + decode). Surfaces the download
     * failures so [fetch] counts them; a decodable profile with no skin is a permanent null.
     */
    private fun download(id: UUID): McSkinLayers? {
        // The session server expects the id as 32 hex digits without dashes.
        val profile = httpGet("https://sessionserver.mojang.com/session/minecraft/profile/${id.toString().replace("-", "")}") ?: return null
        val value = TEXTURES_VALUE.find(String(profile, StandardCharsets.UTF_8))?.groupValues?.get(1) ?: return null
        // The textures value is Base64-encoded JSON holding the skin URL.
        val textures = String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8)
        val skinUrl = SKIN_URL.find(textures)?.groupValues?.get(1) ?: return null
        val bytes = httpGet(skinUrl) ?: return null
        val skin = PolyBitmap.decode(bytes) ?: return null
        return buildLayers(skinUrl, skin, opaqueFace = true)
    }

    /**
     * `null` on a 204 or 404 (a confirmed "no skin" result) but a *failure* on transport errors and other
     * statuses, so [fetch]'s retry-with-backoff path covers transient failures.
     */
    private fun httpGet(url: String): ByteArray? {
        val connection = (URI(url).toURL().openConnection(proxy()) as HttpURLConnection)
        return try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Reading responseCode sends the request. Any status besides 200, 204 and 404 throws
            // so the fetch is retried.
            when (val status = connection.responseCode) {
                200 -> connection.inputStream.use { it.readBytes() }
                204, 404 -> null
                else -> throw IOException("GET $url returned $status")
            }
        } finally {
            // The connection is released even when the status check throws.
            connection.disconnect()
        }
    }

    /**
     * Uses the client's configured proxy when it can be read, else a direct connection.
     */
    private fun proxy(): Proxy = runCatching { class_310.method_1551().method_1487() }.getOrNull() ?: Proxy.NO_PROXY

    /**
     * Increments [revisionState] on the render thread so compositions reading [revision] re-run.
     */
    private fun bump() {
        // The revision is only written on the render thread. Other threads reschedule the bump
        // there.
        if (!RenderThread.isCurrent()) {
            RenderThread.schedule { bump() }
            return
        }
        // Writing inside a mutable snapshot publishes the change to reading compositions.
        Snapshot.withMutableSnapshot { revisionState.intValue++ }
    }

    private fun parse(texture: String): class_2960? = runCatching { class_2960.method_12829(texture) }.getOrNull()

    /**
     * The skin texture the client renders [id] with: the local player's own when [id] is theirs, else the one
     * from the player list entry, or `null` when neither is known.
     */
    private fun clientSkin(id: UUID): class_2960? {
        val mc = class_310.method_1551()
        val skin = mc.field_1724?.takeIf { it.method_5667() == id }?.method_52814()
            ?: mc.method_1562()?.method_2871(id)?.method_52810()
            ?: return null
        return skin.comp_1626().comp_3627()
    }

    /**
     * The game's default-skin key for [id] (`namespace:path`), the identity [refreshClient] tests the
     * rendered skin against.
     */
    private fun defaultKey(id: UUID): String = with(defaultSkin(id)) { "$first:$second" }

    /**
     * The location of the game's default skin for [id] as `Pair(namespace, path)`.
     */
    private fun defaultSkin(id: UUID): Pair<String, String> {
        val location = class_1068.method_4648(id).comp_1626().comp_3627()
        return location.method_12836() to location.method_12832()
    }

    /**
     * Makes sure [location] is resident, reporting whether it is ready; here it always is.
     */
    private fun download(location: class_2960): Download = Download.DONE

    /**
     * The live skin texture object now bound to [location], or null when never registered.
     */
    private fun textureOwner(location: class_2960): Any? =
        runCatching { class_310.method_1551().method_1531().method_4619(location) }.getOrNull()

    /**
     * The texture registered at the default skin's [location], which a resource pack may have replaced, or
     * null when it cannot be read.
     */
    private fun replacedDefault(location: class_2960): PolyBitmap? = runCatching { readTexture(location) }.getOrNull()

    /**
     * Whether the runtime map now binds [location] but the render pass has not consumed the pixels yet.
     */
    private fun awaitingUpload(location: class_2960): Boolean = false

    /**
     * The skin texture at [location] decoded from the texture the client registered there, or `null` when
     * none is registered.
     */
    private fun readTexture(location: class_2960): PolyBitmap? {
        val texture = class_310.method_1551().method_1531().method_4619(location) as? class_1043 ?: return null
        return fromNative(texture.method_4525() ?: return null)
    }

    /**
     * An RGBA [PolyBitmap] copied from a native image, or `null` when it is empty or larger than
     * [MAX_SKIN_SIDE] on a side.
     */
    private fun fromNative(image: class_1011): PolyBitmap? {
        val w = image.method_4307()
        val h = image.method_4323()
        // The side cap bounds the copy at 4096 * 4096 * 4 = 67,108,864 bytes, so w * h * 4 cannot
        // overflow.
        if (w <= 0 || h <= 0 || w > MAX_SKIN_SIDE || h > MAX_SKIN_SIDE) return null

        val out = ByteArray(w * h * 4)
        for (y in 0 until h) {
            for (x in 0 until w) {
                // The pixel at (x, y) as ARGB.
                val argb = image.method_61940(x, y)

                val i = (y * w + x) * 4
                // Reorders ARGB into RGBA bytes. toByte keeps the low 8 bits of each shifted
                // channel.
                out[i] = (argb ushr 16).toByte()     // r
                out[i + 1] = (argb ushr 8).toByte()  // g
                out[i + 2] = argb.toByte()           // b
                out[i + 3] = (argb ushr 24).toByte() // a
            }
        }
        return PolyBitmap(w, h, out)
    }

    /**
     * Whether a texture is ready to be read.
     */
    private enum class Download { DONE, PENDING, FAILED }

    /**
     * Builds the [McSkinLayers] of [skin], or `null` when it is too small; [opaqueFace] forces the face layer
     * fully opaque.
     */
    private fun buildLayers(texture: String, skin: PolyBitmap, opaqueFace: Boolean): McSkinLayers? {
        // Skin pixels per 64-wide unit. 64 wide gives 1, 128 gives 2, and anything under 64 gives
        // 0 and is rejected.
        val scale = skin.width / 64
        // The head rows need at least 16 units of height.
        if (scale < 1 || skin.height < 16 * scale) return null
        // The layer keeps at most MAX_LAYER_SCALE pixels per skin pixel. A 1024-wide skin has
        // scale 16 and step 8, so it gives a 64 px layer.
        val step = minOf(scale, MAX_LAYER_SCALE)
        val size = 8 * step
        // A height of at most 32 units marks a legacy 64x32 layout.
        val legacy = skin.height <= 32 * scale // 64x32 skin: the hat only counts when its area is not fully opaque
        // On a legacy skin, the hat area counts only when some pixel in units 32..64 x 0..32 is
        // below half alpha.
        val hasHat = !legacy || !isOpaque(skin, 32 * scale, 0, 64 * scale, 32 * scale)
        val face = layerImage(size, scale, step, skin, 8, opaqueFace, facial = true)
        val hat = layerImage(size, scale, step, skin, 40, opaque = false, facial = hasHat)
        return McSkinLayers(
            texture = texture,
            face = face,
            hat = hat,
            hasHat = hasHat && (3 until hat.pixels.size step 4).any { hat.pixels[it].toInt() != 0 },
        )
    }

    /**
     * Whether every pixel of skin's (x0,y0)..(x1,y1) is opaque.
     */
    private fun isOpaque(skin: PolyBitmap, x0: Int, y0: Int, x1: Int, y1: Int): Boolean {
        for (y in y0 until minOf(y1, skin.height))
            for (x in x0 until minOf(x1, skin.width))
                // An alpha below 128 counts as not opaque. The bounds are clipped to the skin's
                // size.
                if ((skin.pixels[(y * skin.width + x) * 4 + 3].toInt() and 0xFF) < 128) return false
        return true
    }

    /**
     * An access-ordered map capped at [MAX_ENTRIES], evicting the least recently used entry when full.
     */
    private fun <K, V> lru(): LinkedHashMap<K, V> = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        // With access order on, every get or getOrPut counts as a use. The insertion that would
        // make 257 entries drops the least recently used one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > MAX_ENTRIES
    }

    /**
     * Builds one head layer ([size] px) sampled nearest-neighbour from [skin]'s head front at column [u] (in
     * skin pixels), with `size/8` pixels per skin pixel. When [facial] is false the layer is left fully
     * transparent; [opaque] forces every copied pixel fully opaque.
     */
    private fun layerImage(size: Int, scale: Int, step: Int, skin: PolyBitmap, u: Int, opaque: Boolean, facial: Boolean): PolyBitmap {
        val out = ByteArray(size * size * 4)
        // A layer that is not facial is still full size but fully transparent.
        if (!facial) return PolyBitmap(size, size, out)
        for (y in 0 until size) {
            // Nearest-neighbour sampling of the head front, rows 8..16 in units. With scale 16 and
            // step 8, sy = 128 + 2y, so every second row is taken.
            val sy = 8 * scale + y * scale / step
            for (x in 0 until size) {
                // The face column starts at u = 8 and the hat column at u = 40, both 8 units wide.
                val sx = u * scale + x * scale / step
                val s = (sy * skin.width + sx) * 4
                val o = (y * size + x) * 4
                out[o] = skin.pixels[s]
                out[o + 1] = skin.pixels[s + 1]
                out[o + 2] = skin.pixels[s + 2]
                out[o + 3] = if (opaque) 0xFF.toByte() else skin.pixels[s + 3]
            }
        }
        return PolyBitmap(size, size, out)
    }

    /**
     * One player's skin lookup state: the Mojang [fetched] result plus the rendered [client] skin. Read and
     * written on the render thread except [fetched], [settled] and [fetching], which the fetch publishes, and
     * [attempts], which a failed fetch counts.
     */
    private class Entry(val id: UUID) {
        /**
         * The Mojang result, `null` while unresolved or when there is none.
         */
        @Volatile
        var fetched: McSkinLayers? = null

        /**
         * [fetched] is final (delivered or given up on); [ensureFetch] never queues it again.
         */
        @Volatile
        var settled = false

        /**
         * A fetch is queued or running.
         */
        @Volatile
        var fetching = false

        /**
         * Failed fetch attempts so far.
         */
        var attempts = 0

        /**
         * The rendered texture location the last read layers came from.
         */
        var clientKey: String? = null

        /**
         * The texture object registered at [clientKey] when it was read, so a texture replaced under the same
         * location is read again.
         */
        var clientTexture: Any? = null

        /**
         * The layers shown for the rendered skin, `null` when there are none.
         */
        var client: McSkinLayers? = null

        /**
         * The last layers read from the rendered skin, kept while it cannot be read.
         */
        var observed: McSkinLayers? = null

        /**
         * Whether [observed] was read from the default skin's location; then the default layers stand in for it.
         */
        var observedDefault = false

        /**
         * When the rendered skin was last checked.
         */
        var clientCheckedAt = 0L

        /**
         * The last time this player was looked up; recent entries are refreshed on ticks.
         */
        @Volatile
        var lastUsed = 0L
    }

    /**
     * A cached texture result with when it was read, and the [location] and texture [owner] it was read from
     * so a loaded result can be re-checked against the texture now registered there.
     */
    private class TextureLayers(val result: McSkinLayersResult, val readAt: Long, val location: class_2960?, val owner: Any?)
}
