package org.melmevik.compose.host

/**
 * The plain-text strings this runtime shows to users. Defaults are in English.
 */
interface HostMessages {
    /** Returns the one-line reason unchanged by default. */
    fun unavailable(reason: String): String = reason

    /**
     * For example, property "foo" gives "The UI is disabled by the -Dfoo JVM flag."
     */
    fun disabledByFlag(property: String): String =
        "The UI is disabled by the -D$property JVM flag."

    fun getFailedToStart(): String = "The UI failed to start. Check your logs and report this."

    fun getRenderError(): String = "The UI hit a rendering error and had to close."

    /**
     * For example, 1920 and 1080 give "(1920x1080)".
     */
    fun gpuAllocFailed(width: Int, height: Int): String =
        "Couldn't allocate GPU memory for the UI (${width}x$height)."

    fun getVulkanModUnsupported(): String =
        "The UI can't render while VulkanMod is installed."

    fun getAwtMissing(): String =
        "The UI can't start: this Java runtime has no working AWT support."

    object Default : HostMessages
}
