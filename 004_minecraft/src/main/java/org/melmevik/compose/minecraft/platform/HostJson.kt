package org.melmevik.compose.minecraft.platform

import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Parses [json] into a Gson tree. Throws `JsonParseException` on malformed input.
 */
object HostJson {
    /**
     * Empty or malformed input throws instead of returning null.
     */
    @JvmStatic
    internal fun parse(json: String): JsonElement = JsonParser.parseString(json)
}
