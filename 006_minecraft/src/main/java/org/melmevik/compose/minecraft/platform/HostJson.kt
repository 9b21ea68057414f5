/*
 * Parses text with Gson's streaming reader into a JsonElement and maps null input and any
 * JsonParseException, which covers Gson's syntax errors, to null; other exceptions still
 * propagate.
 */
package org.melmevik.compose.minecraft.platform

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.internal.Streams
import com.google.gson.stream.JsonReader
import java.io.StringReader
import kotlin.jvm.JvmStatic

/** JSON parsing that returns null for missing or malformed text. */
@StabilityInferred(parameters = 1)
internal object HostJson {
    @JvmStatic
    fun parseOrNull(json: String?): JsonElement? = try {
        if (json == null) null else Streams.parse(JsonReader(StringReader(json)))
    } catch (_: JsonParseException) {
        null
    }
}
