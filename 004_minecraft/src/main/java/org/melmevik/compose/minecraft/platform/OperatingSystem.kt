/*
 * Detects the host operating system once, by prefix-matching the os.name property.
 */
package org.melmevik.compose.minecraft.platform

public object OperatingSystem {
    /**
     * A failed read or null becomes empty, leaving every flag false.
     */
    private val name = runCatching { System.getProperty("os.name") }.getOrNull().orEmpty()

    @JvmStatic
    public val isWindows: Boolean = name.startsWith("Windows")
    @JvmStatic
    public val isLinux: Boolean = name.startsWith("Linux") || name.startsWith("LINUX")
    @JvmStatic
    public val isMac: Boolean = name.startsWith("Mac")
}
