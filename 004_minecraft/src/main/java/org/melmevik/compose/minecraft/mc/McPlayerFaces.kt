package org.melmevik.compose.minecraft.mc

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshots.Snapshot

import com.mojang.authlib.GameProfile

import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.min

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_63022874

import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import org.melmevik.compose.minecraft.mixin.render.HttpTextureAccessor
import org.melmevik.compose.minecraft.platform.BackgroundTasks
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.platform.RenderThread
import org.melmevik.compose.render.FilterQuality
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.RenderContext
import org.slf4j.LoggerFactory

object McPlayerFaces {
    private val LOG = LoggerFactory.getLogger("PolyCompose/PlayerFaces")

    private val revisionState = mutableIntStateOf(0)
    /**
     * Incremented whenever a cached face changes, so Compose readers of it redraw.
     */
    @JvmStatic
    val revision: Int get() = revisionState.intValue

    @JvmStatic
    fun localPlayerId(): UUID? = runCatching { Minecraft.m_20213497().m_69521290().m_57854410().id }.getOrNull()

    /**
     * The face of [id] (the local player when `null`), with the hat flattened on when [hat], or `null` if
     * there is none to show.
     */
    @JvmStatic
    @JvmOverloads
    fun face(id: UUID?, hat: Boolean = true): PolyBitmap? {
        val layers = layers(id) ?: return null
        return if (hat) layers.flattened else layers.face
    }

    @JvmStatic
    fun face(profile: GameProfile, hat: Boolean): PolyBitmap? = face(profile.id, hat)

    /**
     * The face layers of [id] (the local player when `null`): the skin the client uses when it has one, else
     * a downloaded one, else the default face.
     */
    @JvmStatic
    fun layers(id: UUID?): McSkinLayers? {
        // With no id and no local player there is no face.
        val target = id ?: localPlayerId() ?: return null
        ensureHooks()
        val now = System.nanoTime()
        val entry = synchronized(entries) { entries.getOrPut(target) { Entry(target) } }
        entry.lastUsed = now
        // The client's textures can only be read on the render thread.
        if (RenderThread.isCurrent()) refreshClient(entry, now)
        // The client's own skin wins over a downloaded one.
        entry.client?.let { return it }
        ensureFetch(entry)
        // The default face shows while a download is pending, failed or found nothing.
        return entry.fetched ?: defaultLayers(target)
    }

    /** The default face for [id], or `null` if it cannot be read. */
    @JvmStatic
    fun defaultLayers(id: UUID): McSkinLayers? {
        ensureHooks()
        val (namespace, path) = defaultSkin(id)
        val key = "$namespace:$path"
        // A null default is cached too, so a missing resource is not read again. The key test
        // tells a cached null from no entry.
        synchronized(defaults) { if (key in defaults) return defaults[key] }
        val built = McResources.image(namespace, path)?.let { buildLayers(key, it, true) }
        // Two threads may build the same default; the later put wins.
        return synchronized(defaults) { defaults.put(key, built); built }
    }

    /**
     * The face painted by the texture named [texture] (`namespace:path`), or why there is none yet.
     */
    @JvmStatic
    fun layers(texture: String): McSkinLayersResult {
        ensureHooks()
        val now = System.nanoTime()
        val reader = RenderThread.isCurrent()
        synchronized(textures) { textures[texture] }?.let { known ->
            when (known.result) {
                is McSkinLayersResult.Loaded -> {
                    // On the render thread a cached face is only trusted while the same texture object is
                    // still registered for its location.
                    if (!reader || known.location == null || textureOwner(known.location) === known.owner) {
                        return known.result
                    }
                }
                // Failures expire so a skin that finished downloading later is picked up.
                else -> if (now - known.readAt < UNREADABLE_RETRY_NS) return known.result
            }
        }
        // Reading a texture back needs the render thread.
        if (!reader) return McSkinLayersResult.Pending
        val location = parse(texture) ?: return McSkinLayersResult.Unreadable
        val result: McSkinLayersResult = when (download(location)) {
            Download.PENDING -> McSkinLayersResult.Pending
            Download.FAILED -> McSkinLayersResult.Unreadable
            Download.DONE -> {
                // When read-back fails, the same location is tried as a resource image.
                val bitmap = readTexture(location) ?: McResources.image(location.m_28565097(), location.m_88974028())
                val built = bitmap?.let { buildLayers(texture, it, opaqueFace = false) }
                when {
                    built != null -> McSkinLayersResult.Loaded(built)
                    awaitingUpload(location) -> McSkinLayersResult.Pending
                    else -> McSkinLayersResult.Unreadable
                }
            }
        }
        // Only a loaded result remembers the texture object it was read from.
        val owner = (result as? McSkinLayersResult.Loaded)?.let { textureOwner(location) }
        // Failures are cached too, with readAt, so they expire after UNREADABLE_RETRY_NS.
        synchronized(textures) { textures[texture] = TextureLayers(result, now, location, owner) }
        return result
    }

    /**
     * Draws a face ([hat] the outer layer) stretched to [w] by [h] at ([x], [y]).
     */
    @JvmStatic
    @JvmOverloads
    fun draw(ctx: RenderContext, layers: McSkinLayers, x: Float, y: Float, w: Float, h: Float, hat: Boolean = true) {
        if (w <= 0f || h <= 0f) return
        ctx.image(if (hat && layers.hasHat) layers.flattened else layers.face, x, y, w, h, FilterQuality.None)
    }

    /**
     * Draws a head of [size], cut out of [layers].
     *
     * [flip] mirrors it vertically; it is only a choice of texture coordinates.
     */
    @JvmStatic
    @JvmOverloads
    fun drawHead(ctx: RenderContext, layers: McSkinLayers,
        x: Float, y: Float, size: Float, style: McHeadStyle = McHeadStyle.FLAT, flip: Boolean = false, tint: Int = -1,
    ) {
        // A tint whose top byte (alpha) is 0 draws nothing. The default -1 is opaque white.
        if (size <= 0f || tint ushr 24 == 0) return
        // The hat sticks out by half a face pixel on each side. At size 32 that is 2, so a
        // 36-square is drawn 2 to the upper left.
        val overhang = if (style == McHeadStyle.LAYERED && layers.hasHat) size / 16f else 0f
        val side = size + 2f * overhang
        // Flipping swaps v0 and v1, running v from 1 down to 0.
        val v0 = if (flip) 1f else 0f
        ctx.renderer.image(
            layers.bitmap(style), x - overhang, y - overhang, side, side, 0f, v0, 1f, 1f - v0, tint, FilterQuality.None,
        )
    }

    /** Forgets every cached default, texture and client read, as after a resource reload. */
    @JvmStatic
    fun invalidate() {
        synchronized(defaults) { defaults.clear() }
        synchronized(textures) { textures.clear() }
        synchronized(entries) {
            for (e in entries.values) {
                e.client = null
                e.clientKey = null
                e.clientTexture = null
                // 0 makes the next use re-read the client skin at once.
                e.clientCheckedAt = 0L
                // A remembered default is dropped because defaults are rebuilt after a reload. A
                // downloaded skin is kept.
                if (e.observedDefault) e.observed = null
            }
        }
        bump()
    }

    private fun refreshClient(e: Entry, now: Long, force: Boolean = false) {
        // Unless forced, a player's client skin is re-read at most once per CLIENT_RECHECK_NS.
        if (!force && now - e.clientCheckedAt < CLIENT_RECHECK_NS) return
        e.clientCheckedAt = now
        val location = runCatching { clientSkin(e.id) }.getOrNull()
        val key = location?.toString()
        val texture = location?.let(::textureOwner)
        if (key != null && key == e.clientKey && texture === e.clientTexture) return
        // The same key with a different texture object behind it is read again.
        val layers = if (location != null && download(location) == Download.DONE) {
            if (key == defaultKey(e.id)) {
                // A default skin is built from the host's replacement when there is one, else from the
                // default resource.
                replacedDefault(location)?.let { buildLayers(key, it, true) } ?: defaultLayers(e.id)
            } else {
                runCatching { readTexture(location) ?: McResources.image(location.m_28565097(), location.m_88974028()) }
                    .getOrNull()?.let { buildLayers(key!!, it, true) }
            }
        } else null
        // A failure after a skin was seen keeps the last good read-back.
        layers?.let {
            e.observed = it
            e.observedDefault = key == defaultKey(e.id)
        }
        // The key is only remembered after a good read, so a failed read is tried again on the
        // next check.
        e.clientKey = if (layers != null) key else null
        e.clientTexture = if (layers != null) texture else null
        // A skin that has since disappeared falls back to the last one seen, or to the default face if that was it.
        val next = layers ?: e.observed ?: if (e.observedDefault) defaultLayers(e.id) else null
        // Identity comparison avoids a revision bump when nothing changed.
        if (next === e.client) return
        e.client = next
        bump()
    }

    private fun ensureFetch(e: Entry) {
        synchronized(e) {
            // Checking and setting under the entry's lock means two callers never queue the same
            // player twice. fetching stays true through retries, so a pending retry is not
            // duplicated either.
            if (e.settled || e.fetching) return
            e.fetching = true
        }
        enqueueFetch(e)
    }

    private fun enqueueFetch(e: Entry) {
        synchronized(fetchQueue) { fetchQueue.addLast(e) }
        pumpFetches()
    }

    private fun pumpFetches() {
        while (true) {
            val next = synchronized(fetchQueue) {
                // activeFetches is only read and written under the fetchQueue lock. This keeps at
                // most MAX_CONCURRENT_FETCHES downloads running; the rest wait in order.
                if (activeFetches >= MAX_CONCURRENT_FETCHES) null else fetchQueue.removeFirstOrNull()?.also { activeFetches++ }
            } ?: return
            BackgroundTasks.submit {
                try {
                    fetch(next)
                } finally {
                    // Runs even when fetch throws. A slot that is never released would stall the
                    // queue for good.
                    synchronized(fetchQueue) { activeFetches-- }
                    // Starts the next queued player in the slot just freed.
                    pumpFetches()
                }
            }
        }
    }

    private fun fetch(e: Entry) {
        val result = runCatching { download(e.id) }
        val layers = result.getOrNull()
        // Settling is decided only once the fetch has *succeeded*: a throw is retried instead of giving the
        // player a permanent default face.
        if (result.isSuccess) {
            // The outcome is published on the render thread, so reads and the revision bump see it
            // together. A null result still settles: the player has no skin.
            RenderThread.schedule {
                e.fetched = layers
                e.settled = true
                e.fetching = false
                if (layers != null) bump()
            }
            return
        }
        LOG.debug("Failed to load the skin of {}", e.id, result.exceptionOrNull())
        // Only the single running fetch for this entry touches attempts, so it needs no lock.
        e.attempts += 1
        if (e.attempts >= MAX_ATTEMPTS) {
            e.settled = true
            e.fetching = false
            return
        }
        // Retries back off by doubling from 15 s, capped at 10 min. With MAX_ATTEMPTS 6 the waits
        // run 15, 30, 60, 120 and 240 s, and the sixth failure settles instead.
        val delay = (RETRY_BASE_MS shl (e.attempts - 1)).coerceAtMost(RETRY_MAX_MS)
        BackgroundTasks.schedule({ enqueueFetch(e) }, delay, TimeUnit.MILLISECONDS)
    }

    /** Resolves [id] to its skin and crops it into layers. Throws on a transport failure (worth a retry). */
    private fun download(id: UUID): McSkinLayers? {
        val uuid = id.toString()
        // The session server takes the UUID as 32 hex digits without dashes.
        val profile = httpGet("https://sessionserver.mojang.com/session/minecraft/profile/${uuid.replace("-", "")}") ?: return null
        // A profile without a textures property means no skin, not an error.
        val encoded = TEXTURES_VALUE.find(profile.toString(Charsets.UTF_8))?.groupValues?.get(1) ?: return null
        val properties = String(Base64.getDecoder().decode(encoded), Charsets.UTF_8)
        val skinUrl = SKIN_URL.find(properties)?.groupValues?.get(1) ?: return null
        val skin = httpGet(skinUrl) ?: return null
        val image = PolyBitmap.decode(skin) ?: return null
        // Downloaded faces are made opaque. Textures read by name keep their alpha.
        return buildLayers(skinUrl, image, opaqueFace = true)
    }

    private fun httpGet(url: String): ByteArray? {
        val connection = URI(url).toURL().openConnection(proxy()) as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Any other status throws. fetch then treats it as a transport failure and retries.
            return when (val status = connection.responseCode) {
                HttpURLConnection.HTTP_OK -> connection.inputStream.use { it.readBytes() }
                // No content or not found: there is no skin to fetch, which is not a transport failure.
                204, HttpURLConnection.HTTP_NOT_FOUND -> null
                else -> throw IOException("GET $url returned $status")
            }
        } finally {
            connection.disconnect()
        }
    }

    // The client's proxy, read per request; without one it is Proxy.NO_PROXY.
    private fun proxy(): Proxy = runCatching { Minecraft.m_20213497().m_18834917() }.getOrNull() ?: Proxy.NO_PROXY

    private fun bump() {
        // The revision is Compose state and is only written on the render thread.
        if (!RenderThread.isCurrent()) {
            // Off the render thread the bump is deferred rather than dropped.
            RenderThread.schedule { bump() }
            return
        }
        // Writing inside a mutable snapshot applies the change atomically for Compose readers.
        Snapshot.withMutableSnapshot { revisionState.intValue++ }
    }

    /** Parses [texture] as a texture location, or `null` if it is not one. */
    private fun parse(texture: String): C_22168528? = runCatching { C_22168528(texture) }.getOrNull()

    /** The skin the client uses for [id]: the local player's own, else the one of its player-list entry. */
    private fun clientSkin(id: UUID): C_22168528? {
        val mc = Minecraft.m_20213497()
        // The local player is used only when its id matches.
        val player = mc.f_28396371?.takeIf { it.m_90846921() == id }
        player?.m_68930603()?.let { return it }
        val list = mc.m_55181026() ?: return null
        return list.m_00890679(id)?.m_29959732()
    }

    private fun defaultKey(id: UUID): String = defaultSkin(id).let { (namespace, path) -> "$namespace:$path" }

    /** The default skin for [id], picked by the lowest bit of its hash. */
    private fun defaultSkin(id: UUID): Pair<String, String> =
        "minecraft" to if ((id.hashCode() and 1) == 1) "textures/entity/alex.png" else "textures/entity/steve.png"

    /**
     * How far the texture behind [location] is downloaded. Anything that is not a downloading texture counts
     * as done.
     */
    private fun download(location: C_22168528): Download {
        fun uploaded(texture: C_63022874, access: HttpTextureAccessor): Boolean {
            // Asking for the id can change the bound texture, so the previous one is restored.
            val previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D)
            try {
                texture.m_94041999()
            } finally {
                bindTexture(previous)
            }
            return access.`polycompose$isUploaded`()
        }

        val mc = Minecraft.m_20213497()
        // A texture that is not a C_63022874 has nothing to wait for.
        val texture = mc.m_65924382().m_17123242(location) as? C_63022874 ?: return Download.DONE
        val access = texture as HttpTextureAccessor
        // An uploaded texture is done before its downloader is consulted.
        if (uploaded(texture, access)) return Download.DONE
        val downloader = access.`polycompose$getDownloader`()
        // No downloader yet, or one still running, means pending.
        if (downloader != null && !downloader.isAlive) {
            // A downloader that has stopped either left the skin uploaded or failed for good.
            return if (uploaded(texture, access)) Download.DONE else Download.FAILED
        }
        return Download.PENDING
    }

    /** The texture object currently registered for [location]. */
    private fun textureOwner(location: C_22168528): Any? = runCatching { Minecraft.m_20213497().m_65924382().m_17123242(location) }.getOrNull()

    /** A replacement for the default skin at [location]; none is read, so this is always `null`. */
    private fun replacedDefault(location: C_22168528): PolyBitmap? {
        return null
    }

    /**
     * Whether [location] has no texture object yet, or one whose pixels have not been uploaded — the case
     * where saying [Pending][McSkinLayersResult.Pending] is honest rather than giving up.
     */
    private fun awaitingUpload(location: C_22168528): Boolean {
        val texture = Minecraft.m_20213497().m_65924382().m_17123242(location) ?: return true
        // A base-level width of 0 means no pixels have been uploaded yet.
        return glWidth(texture.m_94041999()) <= 0
    }

    /** Reads [location] back from the GPU, on the render thread. */
    private fun readTexture(location: C_22168528): PolyBitmap? {
        val mc = Minecraft.m_20213497()
        val texture = mc.m_65924382().m_17123242(location) ?: return null
        return glRead(texture.m_94041999())
    }

    /** The raw RGBA read-back of texture [id]. */
    private fun glRead(id: Int): PolyBitmap? {
        // An id of 0 or below has no texture to read.
        if (id <= 0) return null
        val previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D)
        bindTexture(id)
        try {
            val width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH)
            val height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT)
            // Anything larger than a skin is not read back.
            if (width <= 0 || height <= 0 || width > MAX_SKIN_SIDE || height > MAX_SKIN_SIDE) return null
            // RGBA is 4 bytes per texel. At the 4096 cap this is 64 MiB, which still fits an Int.
            val buffer = BufferUtils.createByteBuffer(width * height * 4)
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer)
            // The direct buffer is copied into a heap array that the bitmap keeps.
            return PolyBitmap(width, height, ByteArray(width * height * 4).also(buffer::get))
        } finally {
            // Restore what was bound rather than 0, so a draw straddling the readback is not unbound.
            bindTexture(previous)
        }
    }

    /** The width of texture [id]'s base level, or 0 for no texture. */
    private fun glWidth(id: Int): Int {
        if (id <= 0) return 0
        val previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D)
        bindTexture(id)
        try {
            return GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH)
        } finally {
            bindTexture(previous)
        }
    }

    private fun bindTexture(id: Int) {
        C_37925375.m_20466433(id)
    }

    /**
     * Slices the head (x = 8..16, y = 8..16) and its hat (x = 40..48, y = 8..16) out of a skin laid out 64
     * wide at an integer scale, at most [MAX_LAYER_SCALE] texels per skin pixel. The face is copied opaque
     * when [opaqueFace]. A skin too narrow or too short for the head is malformed (returns `null`).
     */
    private fun buildLayers(texture: String, skin: PolyBitmap, opaqueFace: Boolean): McSkinLayers? {
        // The skin is assumed 64 units wide. For example, a 128×128 skin gives scale 2, and a
        // width under 64 gives 0, which is rejected.
        val scale = skin.width / 64
        if (scale < 1 || skin.height < 16 * scale) return null
        // Large skins are downsampled. A 1024-wide skin has scale 16, step 8 and an output of
        // 64×64, sampling every second texel.
        val step = min(scale, MAX_LAYER_SCALE)
        val size = 8 * step

        // A legacy 64×32-shaped skin only has a hat when its upper right half is not fully opaque.
        val hasHat = skin.height > 32 * scale || !isOpaque(skin, 32 * scale, 0, 64 * scale, 32 * scale)

        val face = cropLayer(size, scale, step, skin, u = 8, opaque = opaqueFace, visible = true)
        val hat = cropLayer(size, scale, step, skin, u = 40, opaque = false, visible = hasHat)
        // Whether the hat layer has any pixel that is not fully transparent.
        val hatHasPixels = hasHat && hat.pixels.indices.any { it % 4 == 3 && hat.pixels[it] != 0.toByte() }
        return McSkinLayers(texture, face, hat, hatHasPixels)
    }

    private fun isOpaque(skin: PolyBitmap, left: Int, top: Int, right: Int, bottom: Int): Boolean {
        for (y in top until min(bottom, skin.height)) for (x in left until min(right, skin.width)) {
            // Alpha below 128 counts as transparent.
            if ((skin.pixels[(y * skin.width + x) * 4 + 3].toInt() and 0xff) < 128) return false
        }
        return true
    }

    private fun cropLayer(size: Int, scale: Int, step: Int, skin: PolyBitmap, u: Int, opaque: Boolean, visible: Boolean): PolyBitmap {
        val pixels = ByteArray(size * size * 4)
        // An invisible layer stays fully transparent.
        if (!visible) return PolyBitmap(size, size, pixels)
        for (y in 0 until size) {
            // Integer division picks the nearest lower texel. With scale 16 and step 8, y = 3
            // reads row 128 + 6 = 134.
            val sy = 8 * scale + y * scale / step
            for (x in 0 until size) {
                val sx = u * scale + x * scale / step
                val s = (sy * skin.width + sx) * 4
                val o = (y * size + x) * 4
                pixels[o] = skin.pixels[s]
                pixels[o + 1] = skin.pixels[s + 1]
                pixels[o + 2] = skin.pixels[s + 2]
                // A byte of -1 is alpha 0xFF, fully opaque.
                pixels[o + 3] = if (opaque) (-1).toByte() else skin.pixels[s + 3]
            }
        }
        return PolyBitmap(size, size, pixels)
    }

    private enum class Download { DONE, PENDING, FAILED }

    private data class TextureLayers(val result: McSkinLayersResult, val readAt: Long, val location: C_22168528?, val owner: Any?)

    private class Entry(val id: UUID) {
        @Volatile var fetched: McSkinLayers? = null
        @Volatile var settled = false
        @Volatile var fetching = false
        var attempts = 0
        var clientKey: String? = null
        var clientTexture: Any? = null
        var client: McSkinLayers? = null
        var observed: McSkinLayers? = null
        var observedDefault = false
        var clientCheckedAt = 0L
        @Volatile var lastUsed = 0L
    }

    private val entries = lru<UUID, Entry>()
    private val fetchQueue = ArrayDeque<Entry>()
    private var activeFetches = 0
    private val defaults = lru<String, McSkinLayers?>()
    private val textures = lru<String, TextureLayers>()
    private var tickHook: AutoCloseable? = null
    private var reloadHook: AutoCloseable? = null
    @Volatile private var hooksQueued = false
    private var ticks = 0

    // The hooks are only registered on the render thread; other threads queue one attempt there.
    private fun ensureHooks() {
        if (!RenderThread.isCurrent()) {
            // hooksQueued limits other threads to one queued registration attempt at a time.
            if (reloadHook == null || tickHook == null) if (!hooksQueued) {
                hooksQueued = true; RenderThread.schedule { hooksQueued = false; ensureHooks() }
            }
            return
        }
        // A resource reload drops every cached read via invalidate.
        if (reloadHook == null) reloadHook = HostEvents.onResourcesReloaded { invalidate() }
        if (tickHook == null) tickHook = HostEvents.onClientTick { onTick() }
    }

    /** Every [TICK_INTERVAL] ticks re-reads recently used players, and drops the tick hook once all are idle. */
    private fun onTick() {
        ticks++
        if (ticks % TICK_INTERVAL != 0) return
        val now = System.nanoTime()
        val used = synchronized(entries) { entries.values.filter { now - it.lastUsed < ACTIVE_NS } }
        if (used.isEmpty()) {
            // The tick hook is closed only once every entry has been idle for IDLE_NS. The next
            // ensureHooks on the render thread registers it again.
            if (synchronized(entries) { entries.values.none { now - it.lastUsed < IDLE_NS } }) {
                tickHook?.close(); tickHook = null
            }
            return
        }
        // A forced read bypasses the throttle so these players follow skin changes every
        // TICK_INTERVAL ticks.
        for (e in used) refreshClient(e, now, force = true)
    }

    /**
     * Access order makes each map least-recently-used. Once a map holds more than MAX_ENTRIES, the
     * eldest entry is dropped.
     */
    private fun <K, V> lru(): LinkedHashMap<K, V> = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>): Boolean = size > MAX_ENTRIES
    }

    private const val MAX_ENTRIES = 256
    private const val TIMEOUT_MS = 8_000

    private const val MAX_ATTEMPTS = 6
    private const val MAX_CONCURRENT_FETCHES = 4
    private const val RETRY_BASE_MS = 15_000L
    private const val RETRY_MAX_MS = 10 * 60_000L
    /** How often the client's skin for a player is re-read, to follow a skin that arrives later. */
    private const val CLIENT_RECHECK_NS = 1_000_000_000L
    /** How long a texture read that did not load is kept before it is tried again. */
    private const val UNREADABLE_RETRY_NS = 1_000_000_000L
    /** Players used within this long are re-read on ticks. */
    private const val ACTIVE_NS = 10_000_000_000L
    /** With no player used within this long, the tick hook is removed. */
    private const val IDLE_NS = 30_000_000_000L
    /** Ticks between re-reads. */
    private const val TICK_INTERVAL = 20

    private const val MAX_LAYER_SCALE = 8
    /** The largest texture side read back from the GPU. */
    private const val MAX_SKIN_SIDE = 4096

    // The profile's `textures` property value is base64 JSON whose `SKIN.url` is the skin PNG.
    private val TEXTURES_VALUE = Regex("\"name\"\\s*:\\s*\"textures\"\\s*,\\s*\"value\"\\s*:\\s*\"([^\"]+)\"")
    private val SKIN_URL = Regex("\"SKIN\"\\s*:\\s*\\{\\s*\"url\"\\s*:\\s*\"([^\"]+)\"")
}
