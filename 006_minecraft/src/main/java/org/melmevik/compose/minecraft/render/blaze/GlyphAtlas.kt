package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.class_1011
import net.minecraft.class_1043
import org.lwjgl.system.MemoryUtil
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCounter
import org.melmevik.compose.profile.ProfilePhase
import org.melmevik.compose.render.PolyGlyphPage
import java.util.IdentityHashMap

/**
 * Keeps the PolyCompose-owned GPU textures in sync with the CPU-side [PolyGlyphPage] pages,
 * uploading just the rows that changed. Textures of retired pages are released once they have
 * gone unused for [RELEASE_FRAMES] frames.
 */
internal object GlyphAtlas {

    /**
     * Each page texture is SIZE by SIZE pixels of one Int each, 4 MiB per page.
     */
    private const val SIZE = 1024
    private const val RELEASE_FRAMES = 600L

    private class Entry(
        val ref: AbstractTextureRef,
        var uploaded: Int,
        var lastUsed: Long,
    )

    /**
     * Keyed by page identity, not equality.
     */
    private val entries = IdentityHashMap<PolyGlyphPage.Page, Entry>()
    private var uploadedRevision = -1L
    private var frame = 0L
    private var scanAt = 0L
    var generation = 0
        private set

    /** The entry for [page], creating its texture on first use. */
    private fun entry(page: PolyGlyphPage.Page): Entry {
        entries[page]?.let { return it }
        // Force the next uploadDirty() to inspect the new page.
        uploadedRevision = -1
        // A new entry has lastUsed = frame, so it cannot expire before frame + 601; the scan is
        // pulled forward to then.
        scanAt = minOf(scanAt, frame + RELEASE_FRAMES + 1)
        val texture = class_1043({ "polycompose_glyphs_${entries.size}" }, class_1011(SIZE, SIZE, true))
        texture.method_4526(class_1011(1, 1, false))
        return Entry(AbstractTextureRef(texture), 0, frame).also {
            entries[page] = it
            // Retired pages are uploaded here, inside the Upload profiling phase when a profiler
            // is active.
            if (page.retired) {
                val host = FrameProfiler.active
                if (host == null) {
                    upload(page, it)
                } else {
                    val previous = FrameProfiler.enter(host)
                    host.begin(ProfilePhase.Upload)
                    try {
                        upload(page, it)
                    } finally {
                        host.end()
                        FrameProfiler.exit(previous)
                    }
                }
            }
        }
    }

    /** The reference for [page], for recording draws against. */
    fun page(page: PolyGlyphPage.Page): AbstractTextureRef = entry(page).also { it.lastUsed = frame }.ref

    /** Uploads any rows packed since the last upload. */
    fun uploadDirty() {
        if (PolyGlyphPage.revision == uploadedRevision) return
        val host = FrameProfiler.active
        if (host == null) {
            uploadPages()
        } else {
            val previous = FrameProfiler.enter(host)
            host.begin(ProfilePhase.Upload)
            try {
                uploadPages()
            } finally {
                host.end()
                FrameProfiler.exit(previous)
            }
        }
    }

    private fun uploadPages() {
        // The revision is recorded first, so uploadDirty() skips repeat calls until the revision
        // changes.
        uploadedRevision = PolyGlyphPage.revision
        PolyGlyphPage.pages.forEach { page -> upload(page, entry(page)) }
    }

    private fun upload(page: PolyGlyphPage.Page, entry: Entry) {
        if (entry.uploaded == page.version) return
        val dirty = page.dirtyRows(entry.uploaded)
        entry.uploaded = page.version
        if (dirty.isEmpty()) return
        // Stage the dirty row band, then write it into the matching texture rows.
        val rows = dirty.last - dirty.first + 1
        // Off-heap memory, freed in the finally block even if reading or writing throws.
        val staging = MemoryUtil.memAlloc(SIZE * rows * Int.SIZE_BYTES)
        try {
            page.readRows(dirty.first, rows, MemoryUtil.memIntBuffer(MemoryUtil.memAddress(staging), SIZE * rows))
            if (FrameProfiler.enabled) {
                FrameProfiler.count(ProfileCounter.TextureUploads, 1L)
                FrameProfiler.count(ProfileCounter.TextureUploadBytes, rows.toLong() * SIZE * Int.SIZE_BYTES)
            }
            writeTexture(
                entry.ref.texture,
                MemoryUtil.memByteBuffer(MemoryUtil.memAddress(staging), SIZE * rows * Int.SIZE_BYTES),
                dirty.first,
                SIZE,
                rows,
            )
        } finally {
            MemoryUtil.memFree(staging)
        }
    }

    /** Advances the frame counter and releases textures of retired pages unused for [RELEASE_FRAMES] frames. */
    private fun endFrame() {
        frame++
        if (frame < scanAt) return
        var nextScan = Long.MAX_VALUE
        val iterator = entries.iterator()
        while (iterator.hasNext()) {
            val (page, entry) = iterator.next()
            // Live pages keep refreshing lastUsed, so only retired pages can expire.
            if (!page.retired) entry.lastUsed = frame
            // Example: lastUsed 100 is released at frame 701, and until then the next scan is set
            // to 701.
            if (frame - entry.lastUsed > RELEASE_FRAMES) {
                entry.ref.texture.close()
                iterator.remove()
                // Bumped once per released texture so holders of older references can tell they
                // are stale.
                generation++
            } else {
                nextScan = minOf(nextScan, entry.lastUsed + RELEASE_FRAMES + 1)
            }
        }
        // Long.MAX_VALUE when nothing is left, so scanning stops until entry() adds a page.
        scanAt = nextScan
    }

    init {
        HostEvents.onFrameEnd(::endFrame)
    }
}
