/*
 * Builds Compose Font values from a classpath resource, a file, a byte array or a byte supplier.
 * Each becomes a PolyFontSource carrying an identity string whose prefix (res:, file: or bytes:)
 * names the kind of source, a lambda that yields the bytes, and the weight and style. None of
 * these functions calls its lambda.
 */
package org.melmevik.compose.text

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import java.io.File
import org.melmevik.compose.backend.PolyFontSource

fun Font(
    resource: String,
    weight: FontWeight = FontWeight.Normal,
    style: FontStyle = FontStyle.Normal,
): Font = PolyFontSource("res:$resource", {
    // Tries the thread's context class loader first, then PolyFontSource's own loader if there is
    // no context loader or it lacks the resource. A resource missing from both throws
    // IllegalStateException when the lambda runs.
    val cl = Thread.currentThread().contextClassLoader ?: PolyFontSource::class.java.classLoader
    (cl.getResourceAsStream(resource) ?: PolyFontSource::class.java.classLoader.getResourceAsStream(resource))
        ?.use { it.readBytes() } ?: error("font resource not found: $resource")
}, weight, style)

fun Font(
    file: File,
    weight: FontWeight = FontWeight.Normal,
    style: FontStyle = FontStyle.Normal,
): Font = PolyFontSource("file:${file.absolutePath}", { file.readBytes() }, weight, style)

/**
 * Uses the same bytes: prefix as the supplier form below, so the identity alone tells these
 * sources apart.
 */
fun Font(
    identity: String,
    data: ByteArray,
    weight: FontWeight = FontWeight.Normal,
    style: FontStyle = FontStyle.Normal,
): Font = PolyFontSource("bytes:$identity", { data }, weight, style)

fun Font(
    identity: String,
    getData: () -> ByteArray,
    weight: FontWeight = FontWeight.Normal,
    style: FontStyle = FontStyle.Normal,
): Font = PolyFontSource("bytes:$identity", getData, weight, style)
