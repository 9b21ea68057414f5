// The loader's part of the game's start: the mixin configurations every fabric.mod.json on the class path names are
// applied (with the served Mixin library) to the classes of the game, the mod and the libraries as they load, the way
// the mod loader does it in the game, then the example host runs in that class loader.
package org.melmevik.compose.example.launch

import com.google.gson.JsonParser
import java.io.File
import java.io.InputStream
import java.net.URL
import java.net.URLClassLoader
import java.util.Collections
import java.util.Enumeration
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.spongepowered.asm.launch.MixinBootstrap
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual
import org.spongepowered.asm.launch.platform.container.IContainerHandle
import org.spongepowered.asm.logging.ILogger
import org.spongepowered.asm.logging.LoggerAdapterConsole
import org.spongepowered.asm.mixin.MixinEnvironment
import org.spongepowered.asm.mixin.Mixins
import org.spongepowered.asm.mixin.transformer.IMixinTransformer
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory
import org.spongepowered.asm.service.IClassBytecodeProvider
import org.spongepowered.asm.service.IClassProvider
import org.spongepowered.asm.service.IGlobalPropertyService
import org.spongepowered.asm.service.IMixinInternal
import org.spongepowered.asm.service.IMixinService
import org.spongepowered.asm.service.IPropertyKey
import org.spongepowered.asm.util.ReEntranceLock

/** Packages shared with the loader (the JDK, Mixin and its libraries, natives): everything else is the game's. */
private val SHARED = listOf("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "com.llamalad7.mixinextras.",
    "org.objectweb.asm.", "org.lwjgl.", "org.apache.logging.", "org.slf4j.", "com.google.gson.", "org.melmevik.compose.example.launch.")

/** The game's class loader: its classes are defined here, each one passed through the Mixin transformer. */
class GameLoader(urls: Array<URL>, parent: ClassLoader) : URLClassLoader(urls, parent) {
    lateinit var transformer: IMixinTransformer

    override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
        if (SHARED.any { name.startsWith(it) }) return super.loadClass(name, resolve)
        val c = findLoadedClass(name) ?: run {
            val bytes = findResource(name.replace('.', '/') + ".class")?.readBytes() ?: return super.loadClass(name, resolve)
            val out = transformer.transformClassBytes(name, name, bytes)
            defineClass(name, out, 0, out.size)
        }
        if (resolve) resolveClass(c)
        c
    }

    // Resources come from this loader's class path alone, so each is found once.
    override fun getResource(name: String): URL? = findResource(name) ?: parent.getResource(name)
    override fun getResources(name: String): Enumeration<URL> = findResources(name)

    /** The class bytes as they are on the class path, before any transformation. */
    fun rawNode(name: String, flags: Int): ClassNode {
        val bytes = findResource(name.replace('.', '/') + ".class")?.readBytes()
            ?: ClassLoader.getSystemResource(name.replace('.', '/') + ".class")?.readBytes() ?: throw ClassNotFoundException(name)
        return ClassNode().also { ClassReader(bytes).accept(it, flags) }
    }
}

private lateinit var game: GameLoader
private var factory: IMixinTransformerFactory? = null

/** The Mixin service of this loader (found through META-INF/services). */
class GameMixinService : IMixinService, IClassProvider, IClassBytecodeProvider {
    private val lock = ReEntranceLock(1)
    override fun getName() = "PolyCompose example host"
    override fun isValid() = true
    override fun prepare() {}
    override fun getInitialPhase() = MixinEnvironment.Phase.PREINIT
    override fun offer(internal: IMixinInternal) { if (internal is IMixinTransformerFactory) factory = internal }
    override fun init() {}
    override fun beginPhase() {}
    override fun checkEnv(bootSource: Any) {}
    override fun getReEntranceLock() = lock
    override fun getClassProvider() = this
    override fun getBytecodeProvider() = this
    override fun getTransformerProvider() = null
    override fun getClassTracker() = null
    override fun getAuditTrail() = null
    override fun getPlatformAgents(): Collection<String> = emptyList()
    override fun getPrimaryContainer(): IContainerHandle = ContainerHandleVirtual(name)
    override fun getMixinContainers(): Collection<IContainerHandle> = emptyList()
    override fun getResourceAsStream(name: String): InputStream? = game.getResourceAsStream(name)
    override fun getSideName() = "CLIENT"
    override fun getMinCompatibilityLevel() = MixinEnvironment.CompatibilityLevel.JAVA_8
    override fun getMaxCompatibilityLevel() = MixinEnvironment.CompatibilityLevel.JAVA_25
    override fun getLogger(name: String): ILogger = LoggerAdapterConsole(name)
    override fun getClassPath(): Array<URL> = game.urLs
    override fun findClass(name: String): Class<*> = Class.forName(name, true, game)
    override fun findClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, game)
    override fun findAgentClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, game)
    override fun getClassNode(name: String) = getClassNode(name, true)
    override fun getClassNode(name: String, runTransformers: Boolean) = getClassNode(name, runTransformers, 0)
    override fun getClassNode(name: String, runTransformers: Boolean, flags: Int) = game.rawNode(name, flags)
}

/** Mixin's global properties, kept in a map. */
class GameMixinProperties : IGlobalPropertyService {
    private data class Key(val name: String) : IPropertyKey
    private val values = HashMap<IPropertyKey, Any?>()
    override fun resolveKey(name: String): IPropertyKey = Key(name)
    @Suppress("UNCHECKED_CAST") override fun <T> getProperty(key: IPropertyKey): T? = values[key] as T?
    override fun setProperty(key: IPropertyKey, value: Any?) { values[key] = value }
    @Suppress("UNCHECKED_CAST") override fun <T> getProperty(key: IPropertyKey, defaultValue: T): T = (values[key] ?: defaultValue) as T
    override fun getPropertyString(key: IPropertyKey, defaultValue: String): String = values[key]?.toString() ?: defaultValue
}

fun main() {
    val here = Launch::class.java.classLoader
    val urls = (here as? URLClassLoader)?.urLs
        ?: System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() }.toTypedArray()
    game = GameLoader(urls, here)
    MixinBootstrap.init()
    // every mixin configuration the mods' fabric.mod.json files name
    for (json in Collections.list(game.getResources("fabric.mod.json"))) {
        val mod = json.openStream().reader().use { JsonParser.parseReader(it).asJsonObject }
        mod.getAsJsonArray("mixins")?.forEach { Mixins.addConfiguration(if (it.isJsonObject) it.asJsonObject["config"].asString else it.asString) }
    }
    val gotoPhase = MixinEnvironment::class.java.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase::class.java).apply { isAccessible = true }
    gotoPhase(null, MixinEnvironment.Phase.INIT)
    gotoPhase(null, MixinEnvironment.Phase.DEFAULT)
    game.transformer = checkNotNull(factory) { "Mixin offered no transformer" }.createTransformer()
    com.llamalad7.mixinextras.MixinExtrasBootstrap.init()
    Thread.currentThread().contextClassLoader = game
    try {
        game.loadClass("org.melmevik.compose.example.ExampleHostKt").getMethod("main").invoke(null)
    } catch (e: java.lang.reflect.InvocationTargetException) {
        throw e.targetException
    }
}

private object Launch
