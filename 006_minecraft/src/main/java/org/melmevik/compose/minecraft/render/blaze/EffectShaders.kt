/*
 * Generates GLSL fragment shaders from user effect bodies, serves their text to the game's shader
 * loader through source, and compiles them into pipelines through BlazeBackdrop. A probe id, whose
 * known text must come back through the loader, shows whether that source lookup is routed here.
 * The answer is memoized. Built pipelines, including failed builds, are cached per shader until
 * resources reload.
 */
package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.shaders.ShaderType
import net.minecraft.class_2960
import net.minecraft.class_310
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.render.PolyEffectShader
import org.slf4j.LoggerFactory
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

/** Custom effect shaders backed by MC's hooked shader-resource loading. */
internal object EffectShaders {
    /**
     * Answered directly by source and read back through the game's shader manager, so a match
     * proves the lookup reaches source.
     */
    private const val PROBE = "effect/probe"
    private const val PROBE_SOURCE = "void main() {}"
    private const val CUSTOM_PREFIX = "effect/custom/"
    private const val INCLUDE = "/assets/polycompose/shaders/include/poly_effect.glsl"

    private const val HEADER = "#version 330\n"
    private const val INPUT = "in"
    private const val OUTPUT = "out"

    private val LOG = LoggerFactory.getLogger("PolyCompose/EffectShaders")

    /** Generated fragment sources by shader path, served to MC through [source]. */
    private val sources = ConcurrentHashMap<String, String>()
    /**
     * A null value records a failed build, so that shader is not rebuilt until a reload clears the
     * map.
     */
    private val pipelines = HashMap<PolyEffectShader, RenderPipeline?>()
    /**
     * -1 means not yet known, 0 means inactive, 1 means active.
     */
    private var hook = -1
    private var include: String? = null
    /**
     * Only the first effect that cannot be drawn is logged.
     */
    private var warned = false

    /** Compiled pipelines are dropped whenever resources reload. */
    init {
        HostEvents.onResourcesReloaded { pipelines.clear() }
    }

    /** Whether the source hook is live. Cheap after the first answer: a memoized tri-state. */
    fun hookActive(): Boolean {
        if (hook >= 0) return hook == 1
        val active = try {
            val id = class_2960.method_60655("polycompose", PROBE)
            probe(id)
        } catch (e: Exception) {
            LOG.debug("PolyCompose effect shader hook probe failed", e)
            null
        } ?: return false
        hook = if (active) 1 else 0
        if (!active) LOG.warn("PolyCompose custom effect shaders are unavailable: the shader source hook is not active")
        return active
    }

    private fun probe(id: class_2960): Boolean =
        class_310.method_1551().method_62887().method_68496(id, ShaderType.FRAGMENT) == PROBE_SOURCE

    /** The compiled pipeline for [shader], or null to draw its content unchanged. */
    fun pipeline(shader: PolyEffectShader): RenderPipeline? {
        // The containsKey check tells a cached null apart from a shader not seen yet.
        val resolved = if (shader in pipelines) {
            pipelines[shader]
        } else {
            build(shader).also { pipelines[shader] = it }
        }
        // A built pipeline that BlazeBackdrop.ready rejects stays cached and is checked again on
        // later calls.
        val ready = resolved != null && BlazeBackdrop.ready(resolved)
        if (resolved != null && ready) return resolved
        if (!warned) {
            warned = true
            LOG.warn("PolyCompose custom effect {} could not be compiled and is drawn unchanged", shader.key)
        }
        return null
    }

    private fun build(shader: PolyEffectShader): RenderPipeline? {
        if (!hookActive()) return null
        val include = include() ?: return null
        // The key "Soft Glow" becomes "soft_glow"; with a hashCode of 255 the path is
        // effect/custom/soft_glow_ff.
        val name = shader.key.lowercase().replace(Regex("[^a-z0-9_.-]"), "_")
        // The hash suffix gives different paths to shaders whose keys sanitize to the same name,
        // unless their hashes collide.
        val path = "$CUSTOM_PREFIX$name" + "_" + Integer.toHexString(shader.hashCode())
        // Header, uniforms and macros, then the shared include, the user's `polyEffect` body and a
        // generated `main`.
        sources[path] = buildString {
            append(HEADER)
            append(
                """
#define PE_UNIFORM_BLOCK
#define PE_CUSTOM

uniform sampler2D Source;

layout(std140) uniform PolyTarget {
    vec4 ptSize;
    vec4 ptMap;
    vec4 ptClamp;
    vec4 ptClip;
};

$INPUT vec2 texCoord;

$OUTPUT vec4 fragColor;

vec2 ptFrag() {
    return ptMap.xy + texCoord * ptSize.xy * ptMap.zw;
}

#define PE_SOURCE Source
#define PE_TEX(uv) textureLod(Source, clamp(uv, ptClamp.xy, ptClamp.zw), 0.0)
#define PE_FRAG ptFrag()

""",
            )
            append(include)
            append("\n\nvec4 polyEffect(vec2 uv, vec2 px) {\n")
            append(shader.source)
            // The user's text becomes the body of polyEffect, so it must return a vec4, while main
            // writes the result of peCustom.
            append("\n}\n\nvoid main() {\n    fragColor = peCustom();\n}\n")
        }
        // The source entry is stored before this call, so the loader can find the text while the
        // pipeline is compiled.
        return BlazeBackdrop.pipeline("pipeline/$path", path, false, "PolyEffect", "PolyTarget")
    }

    private fun include(): String? {
        // Only a successful read is cached, so a missing include is looked up again on the next
        // build.
        include?.let { return it }
        return EffectShaders::class.java.getResourceAsStream(INCLUDE)
            ?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?.also { include = it }
            ?: run {
                LOG.warn("PolyCompose could not read {}", INCLUDE)
                null
            }
    }

    /** Backs MC's shader source lookup for the probe and the custom shader ids. */
    @JvmStatic
    fun source(path: String): String? = when {
        // The probe text is returned without a sources entry, so probing works before any effect
        // is built.
        path == PROBE -> PROBE_SOURCE
        else -> sources[path]
    }
}
