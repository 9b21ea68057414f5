package org.melmevik.compose.minecraft.compat

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import org.melmevik.compose.minecraft.platform.LoadedMods

/**
 * Switches Gnetum's `rendering` flag off while it is suppressed and reads its `flushing` flag.
 * Gnetum's fields are looked up reflectively by name only, so Gnetum stays optional.
 */
object GnetumCompat {
    /** The `me.decce.gnetum.Gnetum.rendering` field, or `null` when Gnetum is absent or it has no such field. */
    private val rendering: Field? by lazy {
        runCatching {
            // Checking the mod list first keeps Gnetum's class from being loaded when it is
            // absent; the lazy then holds null for the session.
            if (!LoadedMods.isLoaded("gnetum")) return@lazy null
            // Only a static, non-final boolean field is used.
            Class.forName("me.decce.gnetum.Gnetum").getField("rendering")
                .takeIf { field ->
                    field.type == java.lang.Boolean.TYPE
                        && Modifier.isStatic(field.modifiers)
                        && !Modifier.isFinal(field.modifiers)
                }
        }.getOrNull()
    }

    /** The `me.decce.gnetum.Gnetum.flushing` field, or `null` when Gnetum is absent or it has no such field. */
    private val flushing: Field? by lazy {
        runCatching {
            if (!LoadedMods.isLoaded("gnetum")) return@lazy null
            // This flag is only read, so unlike `rendering` it may be final.
            Class.forName("me.decce.gnetum.Gnetum").getField("flushing")
                .takeIf { field ->
                    field.type == java.lang.Boolean.TYPE
                        && Modifier.isStatic(field.modifiers)
                }
        }.getOrNull()
    }

    /** Whether we switched it off, so we know whether to put it back. */
    private var suppressed = false

    /**
     * Gnetum's `flushing` flag. `false` when there's no Gnetum, no such field, or it can't be read.
     */
    @JvmStatic
    val isFlushing: Boolean
        get() = flushing?.runCatching { getBoolean(null) }?.getOrDefault(false) ?: false

    /**
     * Switches Gnetum's `rendering` flag off. No-op when Gnetum isn't installed, it's already off,
     * or the field can't be read or written. Idempotent.
     */
    @JvmStatic
    fun suppress() {
        if (suppressed) return
        val field = rendering ?: return
        // A flag that is already off or can't be read is left alone, and `suppressed` stays false,
        // so restore never turns on a flag this object didn't turn off.
        if (runCatching { field.getBoolean(null) }.getOrDefault(false) == false) return
        // `suppressed` is only set once the write has succeeded.
        if (runCatching { field.setBoolean(null, false) }.isSuccess) suppressed = true
    }

    /** Switches the `rendering` flag back on. No-op unless [suppress] switched it off. */
    @JvmStatic
    fun restore() {
        if (!suppressed) return
        // Cleared before the write, so a failed write is not tried again on later calls.
        suppressed = false
        runCatching { rendering?.setBoolean(null, true) }
    }

    /** Runs [block], then [restore]s the flag, even if [block] throws. */
    internal inline fun <T> restoring(block: () -> T): T =
        try {
            block()
        } finally {
            restore()
        }
}
