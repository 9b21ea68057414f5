// The example host: the game's stand-in. It does the game's part on the stand-ins (stubs/) and no more: it starts
// the stand-in client and window, calls the mod's client entry point, shows a screen, drives frames and input and
// sends chat commands through the game's own methods, where the mod's mixins (applied by launch/Launch.kt as the
// mod loader applies them) run. Then it prints what came back.
package org.melmevik.compose.example

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.VertexFormatElement
import java.awt.image.BufferedImage
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_10865
import net.minecraft.class_11905
import net.minecraft.class_11908
import net.minecraft.class_11910
import net.minecraft.class_2477
import net.minecraft.class_2558
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_5250
import net.minecraft.class_310
import net.minecraft.class_99001
import org.melmevik.compose.backend.BitmapRenderer
import org.melmevik.compose.backend.PolyImageBitmap
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.minecraft.PolyComposeClient
import org.melmevik.compose.minecraft.hud.HudLayer
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfilerSettings
import org.melmevik.compose.render.PolyBitmap
import org.lwjgl.glfw.GLFW

private const val WIDTH = 1280
private const val HEIGHT = 720

private lateinit var client: class_310
private val connection = class_99001()
private var frameNo = 0
private var chatSeen = 0
private var hudDrawn = false
private val failures = ArrayList<String>()

/** Notes a result that is not what the input should give; the run then ends with an error. */
private fun expect(ok: Boolean, what: String) {
    if (!ok) { failures += what; println("   !! not as expected: $what") }
}

fun main() {
    val gameDir = FabricLoader.getInstance().gameDir
    // Each run starts from an empty game directory: a last run's profiler settings and profiles would change the results.
    gameDir.toFile().listFiles()?.forEach { it.deleteRecursively() }
    // The game's window: GLFW on its null platform (no display needed), without a GL context.
    GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL)
    check(GLFW.glfwInit()) { "GLFW did not start" }
    GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API)
    val window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "PolyCompose example", 0L, 0L)
    // The game's client (its options load runs Mixin_ProfilerKeybind, which adds the profiler key).
    client = class_310(gameDir, window, WIDTH, HEIGHT)
    println("== client: window ${WIDTH}x$HEIGHT, GUI ${McWindow.guiWidth()}x${McWindow.guiHeight()} at scale ${McWindow.guiScale()}, game dir $gameDir")

    // Fabric runs the client entry point (the classpath check is its first step).
    PolyComposeClient.onInitializeClient()
    println("== onInitializeClient() returned: the classpath check passed, Compose backend installed")

    // The game's language: the en_us tables of the resource packs, read on every resource reload.
    client.resourceManager().registerReloadListener { resources ->
        for (namespace in listOf("minecraft", "polycompose"))
            resources.method_14489(class_2960.method_60655(namespace, "lang/en_us.json")).forEach { r -> r.method_14482().use { class_2477.method_10517().load(it) } }
    }
    // The game's first resource reload (Mixin_HostReload posts its end).
    var reloaded = 0
    HostEvents.onResourcesReloaded { reloaded++ }
    client.reloadResources()
    repeat(5) { frame() }
    println("== resource reload: reload listeners ran $reloaded time(s)")

    // A mod's HUD layer, drawn from the calling mod's own HUD render hook.
    val screen = ExampleScreen()
    var stall by mutableStateOf(false)
    val hud = HudLayer("example:hud") {
        // a slow mod UI, once, for the spike detector: its drawing stalls 60 ms while [stall] is set
        BasicText("HUD layer: ${screen.clicks} clicks", style = TextStyle(color = Color.Yellow, fontSize = 12.sp),
            modifier = Modifier.drawBehind { if (stall) Thread.sleep(60) })
    }
    val hudHook = java.util.function.BiConsumer<class_332, Float> { graphics, _ -> hudDrawn = hud.draw(graphics) }
    client.field_1705.addLayer(hudHook)

    McScreens.display(screen)
    println("== McScreens.display: current screen is ${McScreens.current()}")
    repeat(2) { frame() }
    expect(frame(report = true) > 0, "the screen's frame reached the renderer")
    println("   HUD layer drawn: $hudDrawn")
    expect(hudDrawn, "the HUD layer drew")
    png("example-first.png")

    // Input through the game's mouse and keyboard handlers (Mixin_HostMouse / Mixin_HostKeyboard sit at their heads).
    click(screen.bounds.getValue("button").center.x, screen.bounds.getValue("button").center.y)
    repeat(2) { frame() }
    println("== clicked the button: counter = ${screen.clicks}")
    expect(screen.clicks == 1, "one click counted")
    click(screen.bounds.getValue("field").center.x, screen.bounds.getValue("field").center.y)
    frame()
    "Hello, PolyCompose!".forEach { char(it) }
    frame()
    key(GLFW.GLFW_KEY_BACKSPACE)
    frame()
    println("== typed \"Hello, PolyCompose!\" and pressed Backspace: field = \"${screen.text}\"")
    expect(screen.text == "Hello, PolyCompose", "the typed text, less its last character")
    key(GLFW.GLFW_KEY_ENTER)
    frame()
    println("== Enter: field = \"${screen.text}\", submitted = ${screen.submitted.toList()}")
    expect(screen.text.isEmpty() && screen.submitted.toList() == listOf("Hello, PolyCompose"), "Enter submitted the field")
    key(GLFW.GLFW_KEY_ENTER)
    frame()
    println("== empty Enter: field = \"${screen.text}\", submitted = ${screen.submitted.toList()}")
    expect(screen.submitted.size == 1, "an empty Enter submits nothing")
    val list = screen.bounds.getValue("list")
    moveTo(list.center.x, list.center.y)
    scroll(-3.0)
    repeat(20) { frame() }
    println("== wheel scroll of 3 notches down over the list: list scrolled to ${screen.listScroll?.value} px")
    expect((screen.listScroll?.value ?: 0) > 0, "the wheel scrolled the list")
    frame(report = true)
    png("example-input.png")

    // Client commands.
    command("polycompose profiler on")
    repeat(10) { frame() }
    command("polycompose profiler capture 1")
    framesUntilChat() // the timed capture ends and is exported
    command("polycompose profiler export")
    repeat(3) { frame() }
    command("polycompose profiler spikes on 30")
    repeat(35) { frame(pace = true) } // the detector's running median of frame times warms up
    // the HUD repaints once on the change (its drawing is recorded and replayed until something it reads changes)
    stall = true
    repeat(3) { frame() }
    stall = false
    println("== the HUD layer's drawing stalled a frame by 60 ms; frames run until the spike detector reports")
    framesUntilChat()
    command("help")
    println("   commands that reached the server: ${connection.sentCommands()}")
    expect(connection.sentCommands() == listOf("help"), "only the non-profiler command reached the server")
    val profiles = gameDir.resolve("polycompose/profiles")
    println("== files the export wrote (${profiles}):")
    val written = if (Files.isDirectory(profiles)) profiles.listDirectoryEntries().sorted() else emptyList()
    written.forEach { println("   ${it.name} (${Files.size(it)} bytes)") }
    expect(written.count { it.name.endsWith("capture.trace.json") || it.name.endsWith("capture-2.trace.json") } == 2, "the capture and the export wrote their traces")

    // Escape closes the screen; then the profiler key (F9) reaches its key mapping and the next client tick.
    key(GLFW.GLFW_KEY_ESCAPE)
    frame()
    println("== Escape: current screen is ${McScreens.current()}")
    expect(McScreens.current() == null, "Escape closed the screen")
    val overlaysBefore = ComposeHost.overlays.size
    key(GLFW.GLFW_KEY_F9)
    repeat(3) { frame() }
    println("== profiler key F9: overlay visible = ${ProfilerSettings.overlayVisible}, profiler enabled = ${FrameProfiler.enabled}, " +
        "overlays ${overlaysBefore} -> ${ComposeHost.overlays.size} ${ComposeHost.overlays.map { it.javaClass.simpleName }}")
    expect(ProfilerSettings.overlayVisible && ComposeHost.overlays.size > overlaysBefore, "the profiler key showed the overlay")
    expect(frame(report = true) > 0, "the overlay frame reached the renderer")
    println("   HUD layer drawn: $hudDrawn")
    png("example-overlay.png")
    printChat()

    client.field_1705.removeLayer(hudHook)
    hud.close()
    frame()
    println("== done after $frameNo frames" + if (failures.isEmpty()) ", all as expected" else "")
    check(failures.isEmpty()) { "not as expected: $failures" }
}

/** Paced frames until a new chat line arrives (at most 10 s). */
private fun framesUntilChat() {
    val chat = client.field_1705.method_1743().messages()
    val lines = chat.size
    val start = System.nanoTime()
    while (chat.size == lines && System.nanoTime() - start < 10_000_000_000L) frame(pace = true)
}

/** One frame of the game loop (class_310.method_1523, with a client tick); [report] prints the draws the stand-in renderer received. */
private fun frame(report: Boolean = false, pace: Boolean = false): Int {
    val began = System.nanoTime()
    val device = RenderSystem.getDevice() as class_10865
    device.clearPasses()
    client.method_1523(true)
    frameNo++
    val draws = device.passes().sumOf { it.draws().size }
    if (report) report(device)
    printChat()
    if (pace) Thread.sleep(((16_666_667L - (System.nanoTime() - began)) / 1_000_000L).coerceAtLeast(0L))
    return draws
}

private fun moveTo(x: Float, y: Float) = client.field_1729.onMove(McWindow.handle(), x.toDouble(), y.toDouble())

/** A left click at window pixel [x], [y]: press and release through the mouse handler. */
private fun click(x: Float, y: Float) {
    moveTo(x, y)
    frame()
    for (action in intArrayOf(1, 0)) client.field_1729.method_1601(McWindow.handle(), class_11910(0, 0), action)
}

private fun scroll(y: Double) = client.field_1729.method_1598(McWindow.handle(), 0.0, y)

/** A key press and release through the keyboard handler. */
private fun key(code: Int) {
    for (action in intArrayOf(1, 0)) client.keyboardHandler().method_1466(McWindow.handle(), action, class_11908(code, 0, 0))
}

private fun char(c: Char) = client.keyboardHandler().method_1457(McWindow.handle(), class_11905(c.code, 0))

/** A chat command typed by the player, sent by the connection (Mixin_ProfilerCommand lets the mod claim it first). */
private fun command(text: String) {
    println("== /$text")
    connection.method_99002(text)
    printChat()
}

private fun printChat() {
    val messages = client.field_1705.method_1743().messages()
    while (chatSeen < messages.size) {
        val message = messages[chatSeen++]
        val links = buildList {
            fun visit(c: net.minecraft.class_2561) {
                (c.style.clickEvent as? class_2558.class_10607)?.let { add(it.path()) }
                c.siblings.forEach(::visit)
                ((c as? class_5250)?.contents() as? class_5250.Translatable)?.argList()?.filterIsInstance<net.minecraft.class_2561>()?.forEach(::visit)
            }
            visit(message)
        }
        println("   chat: ${message.string}" + if (links.isEmpty()) "" else "  [link: ${links.joinToString()}]")
    }
}

/** The draws the stand-in device received this frame: count, bounds in GUI pixels and the colours used. */
private fun report(device: class_10865) {
    val draws = device.passes().flatMap { pass -> pass.draws().map { pass to it } }
    println("   frame $frameNo: ${device.passes().size} render passes, ${draws.size} draws")
    for ((pass, draw) in draws) {
        val format = draw.pipeline().vertexFormat
        val data = draw.vertexData() ?: continue
        val stride = format.vertexSize
        val pos = format.getOffset(VertexFormatElement.POSITION)
        val col = if (format.contains(VertexFormatElement.COLOR)) format.getOffset(VertexFormatElement.COLOR) else -1
        val buf = data.duplicate().order(ByteOrder.nativeOrder())
        var x0 = Float.MAX_VALUE; var y0 = Float.MAX_VALUE; var x1 = -Float.MAX_VALUE; var y1 = -Float.MAX_VALUE
        val colours = LinkedHashMap<Int, Int>()
        for (v in 0 until buf.limit() / stride) {
            val x = buf.getFloat(v * stride + pos); val y = buf.getFloat(v * stride + pos + 4)
            x0 = minOf(x0, x); y0 = minOf(y0, y); x1 = maxOf(x1, x); y1 = maxOf(y1, y)
            if (col >= 0) colours.merge(argb(buf, v * stride + col), 1, Int::plus)
        }
        val top = colours.entries.sortedByDescending { it.value }.take(4).joinToString { "#%08X".format(it.key) }
        println("     ${pass.label}: ${draw.pipeline().location} ${draw.count()} indices, bounds " +
            "%.0f,%.0f..%.0f,%.0f".format(x0, y0, x1, y1) + ", colours $top" +
            (draw.textures().values.firstOrNull()?.let { ", texture ${it.view().texture().label}" } ?: ""))
    }
}

private fun argb(buf: java.nio.ByteBuffer, at: Int): Int {
    val r = buf.get(at).toInt() and 0xFF; val g = buf.get(at + 1).toInt() and 0xFF
    val b = buf.get(at + 2).toInt() and 0xFF; val a = buf.get(at + 3).toInt() and 0xFF
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}

/**
 * Writes the last frame's draws to a PNG through the project's BitmapRenderer: each quad the stand-in device drew is
 * rasterized with its texture (RGBA bytes the device kept) onto a black window-sized bitmap.
 */
private fun png(name: String) {
    val device = RenderSystem.getDevice() as class_10865
    val scale = McWindow.guiScale().toFloat()
    val target = PolyImageBitmap(PolyBitmap(WIDTH, HEIGHT, ByteArray(WIDTH * HEIGHT * 4) { if (it % 4 == 3) -1 else 0 }))
    val raster = BitmapRenderer(target).also { target.renderer = it } // as PolyGraphics.createCanvas does
    val textures = HashMap<Any, PolyBitmap>()
    for (pass in device.passes()) for (draw in pass.draws()) {
        val format = draw.pipeline().vertexFormat
        val data = draw.vertexData()?.duplicate()?.order(ByteOrder.nativeOrder()) ?: continue
        val stride = format.vertexSize
        val n = data.limit() / stride / 4 * 4
        val pos = format.getOffset(VertexFormatElement.POSITION)
        val uv = if (format.contains(VertexFormatElement.UV0)) format.getOffset(VertexFormatElement.UV0) else -1
        val col = if (format.contains(VertexFormatElement.COLOR)) format.getOffset(VertexFormatElement.COLOR) else -1
        val positions = FloatArray(n * 2)
        val uvs = FloatArray(n * 2)
        val colors = IntArray(n) { v -> if (col >= 0) argb(data, v * stride + col) else -1 }
        for (v in 0 until n) {
            positions[v * 2] = data.getFloat(v * stride + pos) * scale
            positions[v * 2 + 1] = data.getFloat(v * stride + pos + 4) * scale
            if (uv >= 0) { uvs[v * 2] = data.getFloat(v * stride + uv); uvs[v * 2 + 1] = data.getFloat(v * stride + uv + 4) }
        }
        // each quad as the triangles 0, 1, 2 and 0, 2, 3
        val indices = IntArray(n / 4 * 6) { i -> (i / 6) * 4 + intArrayOf(0, 1, 2, 0, 2, 3)[i % 6] }
        val view = draw.textures()["Sampler0"]?.view()
        val bitmap = if (uv < 0 || view == null) null else textures.getOrPut(view.texture()) {
            val t = view.texture()
            val bytes = ByteArray(t.getWidth(0) * t.getHeight(0) * 4)
            val src = t.pixels()
            src.get(bytes, 0, minOf(bytes.size, src.remaining()))
            PolyBitmap(t.getWidth(0), t.getHeight(0), bytes)
        }
        raster.triangles(positions, colors, indices, bitmap, if (bitmap != null) uvs else null)
    }
    val pixels = target.bitmap.pixels
    val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB)
    for (i in 0 until WIDTH * HEIGHT) {
        val o = i * 4
        image.setRGB(i % WIDTH, i / WIDTH, ((pixels[o + 3].toInt() and 0xFF) shl 24) or ((pixels[o].toInt() and 0xFF) shl 16) or
            ((pixels[o + 1].toInt() and 0xFF) shl 8) or (pixels[o + 2].toInt() and 0xFF))
    }
    val file: Path = FabricLoader.getInstance().gameDir.resolve(name)
    ImageIO.write(image, "png", file.toFile())
    println("   wrote $file")
}
