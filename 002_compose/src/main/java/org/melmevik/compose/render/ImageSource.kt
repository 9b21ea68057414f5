package org.melmevik.compose.render

import androidx.compose.runtime.Immutable

/**
 * Where an image comes from. Sources compare by their [ImageLoader] cache key, so two
 * sources with the same key are treated as the same image.
 *
 * [Url] and [Bytes] sources report themselves as untrusted; [Resource] and [File]
 * do not.
 */
@Immutable
sealed class ImageSource {

    /** The [ImageLoader] cache key; equality and hashing follow it. */
    internal abstract val key: Any

    /** Trace label only. */
    internal abstract val description: String

    /** Whether the source is untrusted; defaults to `false`. */
    internal open val untrusted: Boolean get() = false

    /**
     * Equality looks only at the key, so sources of different subclasses count as equal whenever
     * their keys are equal.
     */
    final override fun equals(other: Any?): Boolean = other is ImageSource && other.key == key
    final override fun hashCode(): Int = key.hashCode()
    override fun toString(): String = description

    /**
     * A classpath resource; a null [loader] falls back to the class loader that loaded
     * [ImageLoader]. Keyed by the resolved loader and [path].
     */
    class Resource(val path: String, val loader: ClassLoader? = null) : ImageSource() {
        // Resolved once at construction and used for the key.
        internal val resolvedLoader: ClassLoader? = loader ?: ImageLoader::class.java.classLoader
        /**
         * The key takes the resolved loader, so omitting the loader and passing ImageLoader's own
         * loader give equal sources.
         */
        override val key: Any = ImageLoader.ResourceKey(resolvedLoader, path)
        override val description: String get() = path
    }

    /** A file on disk. */
    class File(val path: String) : ImageSource() {
        override val key: Any = ImageLoader.FileKey(path)
        override val description: String get() = path
    }

    /**
     * Raw encoded bytes. Keyed by [cacheKey] when given (namespaced by [owner]), else by
     * the array's identity (equality is never by content). Always untrusted.
     */
    class Bytes(val bytes: ByteArray, val cacheKey: String?, val owner: ClassLoader?) : ImageSource() {
        /**
         * Sources built this way all share the null owner, so two callers using the same cacheKey
         * get the same key.
         */
        constructor(bytes: ByteArray, cacheKey: String? = null) : this(bytes, cacheKey, null)

        /**
         * With a cacheKey the bytes play no part in equality, so different content under one key
         * and owner is one image. Without one, equal-content arrays are still distinct.
         */
        override val key: Any = if (cacheKey != null) ImageLoader.BytesKey(owner, cacheKey) else ImageLoader.IdentityKey(bytes)
        override val description: String get() = cacheKey ?: "${bytes.size} bytes"
        override val untrusted: Boolean get() = true
    }

    /** An image referenced by URL. Always untrusted. */
    class Url(val url: String) : ImageSource() {
        override val key: Any = ImageLoader.UrlKey(url)
        override val description: String get() = url
        override val untrusted: Boolean get() = true
    }
}
