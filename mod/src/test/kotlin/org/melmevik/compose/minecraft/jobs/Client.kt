package org.melmevik.compose.minecraft.jobs

import com.mojang.blaze3d.vertex.VertexFormatElement
import java.awt.image.BufferedImage
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_11905
import net.minecraft.class_11908
import net.minecraft.class_11910
import net.minecraft.class_310
import net.minecraft.class_437
import net.minecraft.class_5250
import net.minecraft.class_99001
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.minecraft.PolyComposeClient

/**
 * The stand-in game with the mod in it, for tests run in the game (`@ExtendWith(InGame::class)`, where the mod's
 * mixins are applied as the loader applies them). Started once per JVM on the test thread (its render thread): the
 * game directory is a temp folder, the window a GLFW window on its null platform, the client entry point runs
 * (classpath check first) and the first resource reload completes. Frames, input, screens and commands go through
 * the game's own methods, where the mixins sit.
 */
object Client {
    const val WIDTH = 854
    const val HEIGHT = 480

    /** The server connection chat commands are sent through. */
    val connection = class_99001()

    /** The client; the first use starts it. */
    val mc: class_310 by lazy {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL)
        check(GLFW.glfwInit()) { "GLFW did not start" }
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API)
        val window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "PolyCompose jobs", 0L, 0L)
        val mc = class_310(FabricLoader.getInstance().gameDir, window, WIDTH, HEIGHT)
        PolyComposeClient.onInitializeClient()
        reload(mc)
        mc
    }

    /** Runs a resource reload to its end (the completion runs on the render thread). */
    fun reload(mc: class_310 = this.mc) {
        val done = mc.reloadResources().method_18364()
        val until = System.nanoTime() + 20_000_000_000L
        while (!done.isDone && System.nanoTime() < until) mc.runTasks()
        mc.runTasks()
    }

    /** Drives [n] frames of the game's loop; [tick] runs a client tick in each. */
    fun frames(n: Int = 1, tick: Boolean = true) = repeat(n) { mc.method_1523(tick) }

    /** Drives frames until [done] holds, for 10 s at the most (exports and spike captures finish off the render thread). */
    fun framesUntil(done: () -> Boolean) {
        val until = System.nanoTime() + 10_000_000_000L
        while (!done() && System.nanoTime() < until) { frames(1); Thread.sleep(5) }
    }

    /** The game's setScreen; returns whether [screen] is now the open screen. */
    fun setScreen(screen: class_437?): Boolean {
        mc.method_1507(screen)
        return mc.field_1755 === screen
    }

    /** A key event of the game window (action 1 press, 0 release, 2 repeat). */
    fun key(key: Int, action: Int = 1) = mc.keyboardHandler().method_1466(mc.method_22683().method_4490(), action, class_11908(key, 0, 0))

    /** A typed character. */
    fun char(c: Char) = mc.keyboardHandler().method_1457(mc.method_22683().method_4490(), class_11905(c.code, 0))

    /** A mouse button (action 1 press, 0 release) at window pixel ([x], [y]). */
    fun click(button: Int, action: Int, x: Double, y: Double) {
        val handle = mc.method_22683().method_4490()
        mc.field_1729.onMove(handle, x, y)
        mc.field_1729.method_1601(handle, class_11910(button, 0), action)
    }

    /** A wheel turn. */
    fun scroll(x: Double, y: Double) = mc.field_1729.method_1598(mc.method_22683().method_4490(), x, y)

    /** The chat command [text] (no slash) as the connection sends it; returns whether the mod took it (it never reached the server). */
    fun command(text: String): Boolean {
        mc.runTasks()
        val before = connection.sentCommands().size
        connection.method_99002(text)
        return connection.sentCommands().size == before
    }

    /** The chat lines since the last call, oldest first; clears the chat. */
    fun chat(): List<class_5250> = mc.field_1705.method_1743().messages().map { it as class_5250 }
        .also { mc.field_1705.method_1743().clear() }

    /** A chat line's translation key, or its literal text. */
    val class_5250.key: String get() = (contents() as? class_5250.Translatable)?.key ?: contentsText()

    /** Drives [n] frames and returns the vertex colours (ARGB) their draws read on the GPU device. */
    fun frameColours(n: Int = 1): Set<Int> {
        mc.device().clearPasses()
        frames(n)
        val colours = HashSet<Int>()
        for (draw in mc.device().passes().flatMap { it.draws() }) {
            val format = draw.pipeline().vertexFormat
            if (!format.contains(VertexFormatElement.COLOR)) continue
            val data = draw.vertexData()
            for (at in format.getOffset(VertexFormatElement.COLOR) until data.limit() - 3 step format.vertexSize) {
                val (r, g, b, a) = (0..3).map { data.get(at + it).toInt() and 0xFF }
                colours += (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return colours
    }

    /** The texels (ARGB) of the textures bound by the draws kept on the GPU device (see [frameColours]). */
    fun boundTexels(): Set<Int> {
        val texels = HashSet<Int>()
        for (texture in mc.device().passes().flatMap { it.draws() }.flatMap { it.textures().values }.map { it.view().texture() }.toSet()) {
            val p = texture.pixels()
            for (i in 0 until p.limit() - 3 step 4) {
                texels += ((p.get(i + 3).toInt() and 0xFF) shl 24) or ((p.get(i).toInt() and 0xFF) shl 16) or
                    ((p.get(i + 1).toInt() and 0xFF) shl 8) or (p.get(i + 2).toInt() and 0xFF)
            }
        }
        return texels
    }

    /** A mod folder holding [id]'s fabric.mod.json (and any [files], path to bytes), to put beside the game in [besideGame]. */
    fun fakeMod(id: String, name: String, version: String = "1", files: Map<String, ByteArray> = emptyMap()): URL {
        val dir = Files.createTempDirectory(id)
        Files.writeString(dir.resolve("fabric.mod.json"), """{"schemaVersion":1,"id":"$id","name":"$name","version":"$version"}""")
        for ((path, bytes) in files) Files.write(dir.resolve(path).also { Files.createDirectories(it.parent) }, bytes)
        return dir.toUri().toURL()
    }

    /** Runs [body] with the game's classes loaded afresh over [urls] (the game's class path, changed), as the context loader. */
    fun <T> besideGame(urls: Array<URL>, body: (ClassLoader) -> T): T {
        val loader = URLClassLoader(urls, ClassLoader.getPlatformClassLoader())
        val thread = Thread.currentThread()
        val context = thread.contextClassLoader
        thread.contextClassLoader = loader
        try {
            return body(loader)
        } finally {
            thread.contextClassLoader = context
        }
    }

    /** A resource pack folder of the client, for files a test adds (then [reload]). */
    val pack: Path by lazy { Files.createTempDirectory("polycompose-pack").also { mc.resourceManager().addPack(it) } }

    /** Writes a [w] x [h] PNG of the one colour [argb] at [path] in [pack]. */
    fun png(path: String, w: Int, h: Int, argb: Int): Path = pack.resolve(path).also { file ->
        Files.createDirectories(file.parent)
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, IntArray(w * h) { argb }, 0, w) }, "png", file.toFile())
    }
}
