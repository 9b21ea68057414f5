package org.melmevik.compose.minecraft.render

import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.class_10865
import org.melmevik.compose.minecraft.platform.LoadedMods

/**
 * Resolves the active rendering backend (OpenGL or Vulkan).
 *
 * Vulkan is treated **fail-closed**: anything other than an OpenGL backend instance is Vulkan. Vanilla Vulkan and
 * Polydium's Vulkan backend are told apart by the package of the live backend object's class. Results are cached
 * once resolved. Never throws.
 */
object GpuBackend {
    /** The specific backend, narrow enough for a caller to pick a per-device workaround. */
    enum class Kind {
        /** Classic OpenGL. */
        OPENGL,

        /** A vanilla `com.mojang.*.vulkan.*` backend. */
        VANILLA_VULKAN,

        /** A backend class under Polydium's package. */
        POLYDIUM_VULKAN,

        /** VulkanMod is loaded. */
        VULKAN_MOD,

        /**
         * Neither an OpenGL backend instance nor a recognised Vulkan backend; treated as Vulkan (see [isVulkan]) since
         * it is never OpenGL.
         */
        OTHER,
    }

    /**
     * Threads may race to fill this cache. Each computes the same result, so the last write wins
     * harmlessly.
     */
    @Volatile
    private var detected: Kind? = null

    /**
     * Cached result of the structural check, which only knows "is OpenGL" vs "not": non-GL ⇒ treated as Vulkan.
     */
    @Volatile
    private var structural: Boolean? = null

    private const val POLYDIUM_PACKAGE = "org.melmevik.polydium."

    private const val VULKAN_MOD_ENTRYPOINT = "net.vulkanmod.Initializer"

    /** True when VulkanMod is loaded, falling back to probing for its entrypoint class. */
    @JvmStatic
    val isVulkanMod: Boolean by lazy {
        // If the LoadedMods query throws, fall back to probing for VulkanMod's entrypoint class.
        try {
            LoadedMods.isLoaded("vulkanmod")
        } catch (e: Throwable) {
            runCatching {
                // Passing false loads the class without running its static initialiser.
                Class.forName(
                    VULKAN_MOD_ENTRYPOINT,
                    false,
                    GpuBackend::class.java.classLoader,
                )
            }.isSuccess
        }
    }

    /** The specific [Kind] (resolved lazily on first call, pre-GL reads [Kind.OPENGL], never crashes). */
    @JvmStatic
    val kind: Kind
        get() = detected ?: detect()

    /**
     * True when the active backend is Vulkan (fail-closed: anything that is not OpenGL is treated as Vulkan). Before
     * the backend can be resolved it reports non-Vulkan (`false`).
     */
    @JvmStatic
    val isVulkan: Boolean
        get() = structural ?: deviceIsVulkan()

    /** True only when Polydium's Vulkan backend is the active backend. */
    @JvmStatic
    val isPolydiumVulkan: Boolean
        get() = kind == Kind.POLYDIUM_VULKAN

    /**
     * The VULKAN_MOD result is always cached. A pre-GL OPENGL answer is not, so a later call
     * re-resolves once a backend exists.
     */
    private fun detect(): Kind {
        // VulkanMod is resolved first, without probing the backend.
        if (isVulkanMod) {
            val kind = Kind.VULKAN_MOD
            detected = kind
            return kind
        }
        val backend = backendObject() ?: return Kind.OPENGL // pre-GL: not resolvable yet, and no Vulkan feature can run.
        val kind = classify(backend)
        detected = kind
        return kind
    }

    /** Class-identity classification of the live backend; fail-closed to [Kind.OTHER] for anything unrecognised. */
    private fun classify(backend: Any): Kind {
        // The GL check comes first, so a GL backend is OPENGL whatever package its class is in.
        if (isGl(backend)) return Kind.OPENGL
        val name = backend.javaClass.name
        return when {
            // Polydium and vanilla are in different packages, so the prefix never spuriously matches vanilla.
            name.startsWith(POLYDIUM_PACKAGE) -> Kind.POLYDIUM_VULKAN
            // Both tests must pass, so a `com.mojang.` class without a `.vulkan.` segment falls to
            // OTHER.
            name.startsWith("com.mojang.") && name.contains(".vulkan.") -> Kind.VANILLA_VULKAN
            // Fail-closed: unrecognised non-GL backend, never "not Vulkan".
            else -> Kind.OTHER
        }
    }

    // --- structural classification (never crashes): a non-GL backend is Vulkan-based -------------------------------

    private fun deviceIsVulkan(): Boolean {
        // A null backend leaves `structural` unset, so the next call tries again.
        val backend = backendObject() ?: return false // no backend yet: not Vulkan.
        val vk = !isGl(backend)
        structural = vk
        return vk
    }

    /** The active backend instance, or null when it can't be resolved. */
    private fun backendObject(): Any? = runCatching { RenderSystem.getDevice() }.getOrNull()

    private fun isGl(backend: Any): Boolean = backend is class_10865
}
