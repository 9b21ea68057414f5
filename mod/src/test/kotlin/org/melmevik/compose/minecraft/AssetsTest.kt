package org.melmevik.compose.minecraft

import com.google.gson.JsonParser
import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.shaders.ShaderType
import java.nio.file.Files
import java.nio.file.Paths
import net.minecraft.class_283
import net.minecraft.class_2960
import net.minecraft.class_310
import org.melmevik.compose.minecraft.profile.ProfilerKeybind
import org.melmevik.compose.minecraft.render.blaze.BlazeBackdrop
import org.melmevik.compose.minecraft.render.blaze.UiBlur
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The shaders, post effect and translations the mod's code names, loaded from the class path. */
class AssetsTest {
    private val client = class_310(Files.createTempDirectory("assets"), 0L, 320, 240)
    private val loader = javaClass.classLoader

    /** Every (instruction, string constant) in the mod's compiled classes. */
    private val constants: List<Pair<LdcInsnNode, String>> by lazy {
        // The build's classes (test classes come first on the class path and are not searched).
        val root = Paths.get(PolyComposeMixinPlugin::class.java.protectionDomain.codeSource.location.toURI())
            .resolve("org/melmevik/compose/minecraft")
        Files.walk(root).use { paths -> paths.filter { it.toString().endsWith(".class") }.toList() }.flatMap { file ->
            val node = ClassNode().also { ClassReader(Files.readAllBytes(file)).accept(it, 0) }
            node.methods.flatMap { m -> m.instructions.filterIsInstance<LdcInsnNode>().filter { it.cst is String } }.map { it to it.cst as String }
        }
    }

    /** The next instruction, past labels and line numbers. */
    private val AbstractInsnNode.following: AbstractInsnNode? get() = generateSequence(next) { it.next }.firstOrNull { it.opcode >= 0 }

    private fun AbstractInsnNode.calls(): String? = (following as? MethodInsnNode)?.name

    @Test
    fun everyTranslationKeyTheCodePassesIsInTheLanguageFile() {
        val lang = loader.getResourceAsStream("assets/polycompose/lang/en_us.json")!!.reader().use { JsonParser.parseReader(it).asJsonObject }
        val keyLike = Regex("""(key\.)?polycompose\.[a-z0-9_.]+""")
        val keys = constants.filter { (ldc, s) -> keyLike.matches(s) && ldc.calls() != "getProperty" }.map { it.second }.toMutableSet()
        val mapping = ProfilerKeybind.append(emptyArray()).single()
        keys += mapping.name
        keys += mapping.category.id().let { "key.category.${it.method_12836()}.${it.method_12832()}" }
        assertTrue(keys.size >= 10, keys.toString())
        assertEquals(emptyList(), keys.filter { !lang.has(it) }, "keys missing from en_us.json")
    }

    /** The source of shader [id] as the game's shader manager loads it, with our imports resolved. */
    private fun source(id: class_2960, type: ShaderType): String {
        val text = assertNotNull(client.method_62887().method_68496(id, type), "$id ($type)")
        return Regex("""#moj_import <polycompose:([\w/.]+)>""").replace(text) { m ->
            loader.getResourceAsStream("assets/polycompose/shaders/include/${m.groupValues[1]}")
                .let { assertNotNull(it, "include ${m.value} of $id") }.use { String(it.readBytes()) }
        }
    }

    /** Our shaders of [pipeline] load and declare every sampler and uniform block it binds. */
    private fun checkPipeline(pipeline: RenderPipeline, vararg bound: String) {
        val text = listOf(pipeline.vertexShader to ShaderType.VERTEX, pipeline.fragmentShader to ShaderType.FRAGMENT)
            .filter { it.first.method_12836() == "polycompose" }.joinToString("\n") { source(it.first, it.second) }
        assertTrue(text.isNotEmpty(), "$pipeline has no shader of ours")
        for (name in pipeline.samplers + pipeline.uniforms.keys + bound) {
            assertTrue(Regex("""uniform\s+(sampler2D\s+)?$name\b""").containsMatchIn(text), "$pipeline binds $name")
        }
    }

    @Test
    fun everyShaderAndPostEffectTheCodeNamesLoads() {
        // Includes the code reads by class-path path.
        for ((_, path) in constants.filter { it.second.startsWith("/assets/polycompose/shaders/") }) {
            assertNotNull(javaClass.getResource(path), path)
        }
        // Shader ids the code passes to a pipeline builder: "polycompose", path, method_60655, withXShader.
        val named = constants.filter { (ldc, s) -> s == "polycompose" && (ldc.following as? LdcInsnNode)?.calls() == "method_60655" }
            .mapNotNull { (ldc, _) ->
                val path = ldc.following as LdcInsnNode
                when (path.following!!.calls()) {
                    "withVertexShader" -> class_2960.method_60655("polycompose", path.cst as String) to ShaderType.VERTEX
                    "withFragmentShader" -> class_2960.method_60655("polycompose", path.cst as String) to ShaderType.FRAGMENT
                    else -> null
                }
            }
        assertTrue(named.size >= 4, named.toString())
        for ((id, type) in named) source(id, type)
        checkPipeline(BlazeBackdrop.composite)
        checkPipeline(BlazeBackdrop.blur)

        val chain = assertNotNull(UiBlur.chain(), "post effect polycompose:ui_blur")
        assertEquals(3, chain.passes().size)
        val pipelineField = class_283::class.java.getDeclaredField("field_56811").apply { isAccessible = true }
        // UiBlur binds the pass's sampler and its own SamplerInfo block.
        for (pass in chain.passes()) checkPipeline(pipelineField.get(pass) as RenderPipeline, "InSampler", "SamplerInfo")
    }
}
