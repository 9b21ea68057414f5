package org.melmevik.compose.render

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

import kotlin.jvm.JvmStatic

/**
 * Fetches [url] synchronously, returning at most [maxBytes] bytes.
 *
 * Return null for "could not obtain", and throw [ImageLoadException] when the implementation can
 * state the cause.
 */
fun interface ImageFetcher {
    @Throws(IOException::class)
    fun fetch(url: String, maxBytes: Long): ByteArray?

    companion object {
        private const val BUFFER: Int = 16 * 1024

        /** Stream [input] into memory unless it exceeds [maxBytes]. */
        @JvmStatic
        @Throws(IOException::class)
        fun readCapped(input: InputStream, maxBytes: Long, source: String): ByteArray {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(BUFFER)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The size is checked before writing, so the buffer never holds more than
                // maxBytes; exactly maxBytes is accepted. The error is not retryable because the
                // same source stays too large.
                if (total > maxBytes) {
                    throw ImageLoadException("$source is larger than $maxBytes bytes", retryable = false)
                }
                out.write(buffer, 0, read)
            }
            // An empty stream gives an empty array, not null.
            return out.toByteArray()
        }
    }
}
