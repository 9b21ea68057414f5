package org.melmevik.compose.minecraft.render

import com.mojang.blaze3d.systems.RenderSystem
import org.melmevik.compose.minecraft.mixin.blaze3d.GlDeviceAccessor
import org.melmevik.compose.minecraft.mixin.blaze3d.GpuDeviceAccessor
import org.melmevik.compose.minecraft.platform.LoadedMods

/**
 * The active GPU backend, judged from the backend object of the device RenderSystem holds. [isVulkan] is the structural
 * question (Vulkan or OpenGL); [kind] is a label.
 */
object GpuBackend {
    /**
     * VULKAN_MOD depends only on the mod being present, so it can be reported even when isVulkan
     * is false.
     */
    enum class Kind { OPENGL, VANILLA_VULKAN, POLYDIUM_VULKAN, VULKAN_MOD, OTHER }

    /** True when VulkanMod is present, by mod list or, failing that, by its entrypoint class. */
    @JvmStatic
    val isVulkanMod: Boolean by lazy {
        // If the mod list throws, look up the entrypoint without initializing it; a missing class
        // means false.
        try { LoadedMods.isLoaded("vulkanmod") } catch (e: Throwable) {
            runCatching { Class.forName("net.vulkanmod.Initializer", false, GpuBackend::class.java.classLoader) }.isSuccess
        }
    }

    /** Label of the active backend; the structural branch is [isVulkan], not this. */
    @JvmStatic
    val kind: Kind get() = detected ?: detect()

    /** True when the device's backend is not the GL implementation. */
    @JvmStatic
    val isVulkan: Boolean get() = structural ?: deviceIsVulkan()

    /** True when the backend is labelled as Polydium's Vulkan backend. */
    @JvmStatic
    val isPolydiumVulkan: Boolean get() = kind == Kind.POLYDIUM_VULKAN

    /**
     * Volatile so a result cached on one thread is visible to others; a race only repeats the same
     * detection.
     */
    @Volatile private var detected: Kind? = null
    @Volatile private var structural: Boolean? = null

    private fun detect(): Kind {
        // VulkanMod takes precedence over whatever backend the device reports.
        if (isVulkanMod) return Kind.VULKAN_MOD.also { detected = it }
        // Not cached: the device may not be available yet.
        val backend = backendObject() ?: return Kind.OPENGL
        return classify(backend).also { detected = it }
    }

    /** A GL backend is OpenGL; anything else is attributed by its package. */
    private fun classify(backend: Any): Kind {
        if (isGl(backend)) return Kind.OPENGL
        val name = backend.javaClass.name
        return when {
            name.startsWith("org.melmevik.polydium.") -> Kind.POLYDIUM_VULKAN
            // Vanilla Vulkan needs both the com.mojang. prefix and a .vulkan. package segment.
            name.startsWith("com.mojang.") && name.contains(".vulkan.") -> Kind.VANILLA_VULKAN
            else -> Kind.OTHER
        }
    }

    /** True when the device's backend is not GL; cached once the backend could be read. */
    private fun deviceIsVulkan(): Boolean {
        // An unreadable device reports false without caching it, so later calls try again.
        val backend = backendObject() ?: return false
        return (!isGl(backend)).also { structural = it }
    }

    /**
     * Any failure, including the accessor cast, becomes null.
     */
    private fun backendObject(): Any? =
        runCatching { (RenderSystem.getDevice() as GpuDeviceAccessor).`polycompose$getBackend`() }.getOrNull()

    /** GL backend, by interface. */
    private fun isGl(backend: Any): Boolean = backend is GlDeviceAccessor
}
