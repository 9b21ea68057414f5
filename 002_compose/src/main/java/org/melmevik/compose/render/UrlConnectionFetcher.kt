/*
 * fetches image bytes over http or https by checking the scheme, opening a connection with
 * timeouts and redirects, mapping non-2xx statuses to ImageLoadException with a retryable flag,
 * rejecting a declared oversize body, then reading through ImageFetcher.readCapped. every path
 * after the connection opens ends in disconnect().
 */
package org.melmevik.compose.render

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

// JVM image fetcher built on java.net.HttpURLConnection.
object UrlConnectionFetcher : ImageFetcher {
    /**
     * both timeouts are in milliseconds, as HttpURLConnection expects.
     */
    private const val CONNECT_TIMEOUT = 10_000
    private const val READ_TIMEOUT = 20_000

    /**
     * these statuses, plus any 5xx, are the ones reported as retryable.
     */
    private const val HTTP_TIMEOUT = 408
    private const val HTTP_TOO_MANY = 429
    private const val HTTP_SERVER_ERROR = 500

    override fun fetch(url: String, maxBytes: Long): ByteArray {
        // reject anything but http(s) before opening a connection; malformed
        // URLs and other schemes fail without a retry.
        val connectionUrl = try {
            val uri = URI(url)
            val scheme = uri.scheme?.lowercase()
            if (scheme == "http" || scheme == "https") uri.toURL() else null
        } catch (e: URISyntaxException) {
            throw ImageLoadException("Malformed image URL $url", retryable = false, cause = e)
        } catch (e: IllegalArgumentException) {
            throw ImageLoadException("Malformed image URL $url", retryable = false, cause = e)
        } catch (e: MalformedURLException) {
            throw ImageLoadException("Malformed image URL $url", retryable = false, cause = e)
        } ?: throw ImageLoadException("Unsupported image URL scheme in $url", retryable = false)

        val connection = connectionUrl.openConnection() as? HttpURLConnection
            ?: throw ImageLoadException("Unsupported image URL $url", retryable = false)
        try {
            // all settings must come before responseCode, which sends the request.
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "PolyCompose")
            connection.setRequestProperty("Accept", "image/*")

            val status = connection.responseCode
            if (status !in 200..299) {
                // for example 503, 408 and 429 are retryable, while 404 or 301 (if not followed)
                // are not.
                val retryable = status >= HTTP_SERVER_ERROR || status == HTTP_TIMEOUT || status == HTTP_TOO_MANY
                throw ImageLoadException("HTTP $status for $url", retryable = retryable)
            }

            // an unknown length is -1 and passes this check, so the limit then rests on readCapped
            // alone.
            val declaredLength = connection.contentLengthLong
            if (declaredLength > maxBytes) {
                throw ImageLoadException(
                    "$url is $declaredLength bytes, over the $maxBytes byte limit",
                    retryable = false
                )
            }

            // use closes the body stream before disconnect runs.
            return connection.inputStream.use { ImageFetcher.readCapped(it, maxBytes, url) }
        } finally {
            connection.disconnect()
        }
    }
}
