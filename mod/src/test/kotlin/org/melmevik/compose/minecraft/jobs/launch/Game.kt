// The loader's part of the game's start, for the job tests: the mixin configurations every fabric.mod.json on the
// class path names are applied (with the served Mixin library) to the classes of the game, the mod and the libraries
// as they load, as the mod loader does in the game. A job test runs its body in that class loader (Game.run).
package org.melmevik.compose.minecraft.jobs.launch

import com.google.gson.JsonParser
import java.io.File
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Files
import java.security.CodeSource
import java.security.ProtectionDomain
import java.security.cert.Certificate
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

/** Packages shared with the loader (the JDK, Kotlin, Mixin and its libraries, natives, the test engine). */
private val SHARED = listOf("java.", "javax.", "jdk.", "sun.", "com.sun.", "kotlin.", "org.spongepowered.",
    "com.llamalad7.mixinextras.", "org.objectweb.asm.", "org.lwjgl.", "org.apache.logging.", "org.slf4j.",
    "com.google.gson.", "org.junit.", "org.opentest4j.", "org.melmevik.compose.minecraft.jobs.launch.")

/** The game's class loader: its classes are defined here, each one passed through the Mixin transformer. */
class GameLoader(urls: Array<URL>, parent: ClassLoader) : URLClassLoader(urls, parent) {
    lateinit var transformer: IMixinTransformer
    private val domains = HashMap<String, ProtectionDomain>()

    override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
        if (SHARED.any { name.startsWith(it) }) return super.loadClass(name, resolve)
        val c = findLoadedClass(name) ?: run {
            val path = name.replace('.', '/') + ".class"
            val url = findResource(path) ?: return super.loadClass(name, resolve)
            val out = transformer.transformClassBytes(name, name, url.readBytes())
            // the code source is the jar or folder the class came from, as the game's loader gives it
            val root = url.toString().let { if (it.startsWith("jar:")) it.substring(4, it.indexOf("!/")) else it.removeSuffix(path) }
            val domain = domains.getOrPut(root) { ProtectionDomain(CodeSource(URL(root), null as Array<Certificate>?), null, this, null) }
            defineClass(name, out, 0, out.size, domain)
        }
        if (resolve) resolveClass(c)
        c
    }

    override fun getResource(name: String): URL? = findResource(name) ?: parent.getResource(name)
    override fun getResources(name: String): Enumeration<URL> = findResources(name)

    fun rawNode(name: String, flags: Int): ClassNode {
        val path = name.replace('.', '/') + ".class"
        val bytes = (findResource(path) ?: ClassLoader.getSystemResource(path))?.readBytes() ?: throw ClassNotFoundException(name)
        return ClassNode().also { ClassReader(bytes).accept(it, flags) }
    }
}

/** The Mixin service of this loader (found through META-INF/services). */
class GameMixinService : IMixinService, IClassProvider, IClassBytecodeProvider {
    private val lock = ReEntranceLock(1)
    override fun getName() = "PolyCompose job tests"
    override fun isValid() = true
    override fun prepare() {}
    override fun getInitialPhase() = MixinEnvironment.Phase.PREINIT
    override fun offer(internal: IMixinInternal) { if (internal is IMixinTransformerFactory) Game.factory = internal }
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
    override fun getResourceAsStream(name: String): InputStream? = Game.current.getResourceAsStream(name)
    override fun getSideName() = "CLIENT"
    override fun getMinCompatibilityLevel() = MixinEnvironment.CompatibilityLevel.JAVA_8
    override fun getMaxCompatibilityLevel() = MixinEnvironment.CompatibilityLevel.JAVA_25
    override fun getLogger(name: String): ILogger = LoggerAdapterConsole(name)
    override fun getClassPath(): Array<URL> = Game.current.urLs
    override fun findClass(name: String): Class<*> = Class.forName(name, true, Game.current)
    override fun findClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, Game.current)
    override fun findAgentClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, Game.current)
    override fun getClassNode(name: String) = getClassNode(name, true)
    override fun getClassNode(name: String, runTransformers: Boolean) = getClassNode(name, runTransformers, 0)
    override fun getClassNode(name: String, runTransformers: Boolean, flags: Int) = Game.current.rawNode(name, flags)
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

object Game {
    internal var factory: IMixinTransformerFactory? = null
    internal lateinit var current: GameLoader

    /** The game's loader, with Mixin started on it; the game directory is a temp folder. */
    val loader: GameLoader by lazy {
        val dir = Files.createTempDirectory("polycompose-game").toFile().apply { deleteOnExit() }
        System.setProperty("stubs.gameDir", dir.path)
        System.setProperty("java.awt.headless", "true")
        // the game's mods: the class path, and the stand-in mods of the tests (Controlify, Gnetum)
        val urls = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() } +
            listOf("mods/controlify/", "mods/gnetum/").map { checkNotNull(Game::class.java.classLoader.getResource(it)) }
        val game = GameLoader(urls.toTypedArray(), Game::class.java.classLoader).also { current = it }
        // kotlin.test finds its asserter through the context loader once; found here, a later lookup under another
        // test's loader can't pick a copy of it from that loader
        kotlin.test.asserter
        MixinBootstrap.init()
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
        game
    }

    /** Runs [test]'s method [method] in the game: its class is loaded again in the game's loader, the method runs on a new instance there. */
    fun run(test: Any, method: String) {
        val type = loader.loadClass(test.javaClass.name)
        try {
            type.getMethod(method).invoke(type.getDeclaredConstructor().newInstance())
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}

/** Runs each test method of the class it extends in the game (see [Game.run]); use as `@ExtendWith(InGame::class)`. */
class InGame : org.junit.jupiter.api.extension.InvocationInterceptor {
    override fun interceptTestMethod(
        invocation: org.junit.jupiter.api.extension.InvocationInterceptor.Invocation<Void>,
        context: org.junit.jupiter.api.extension.ReflectiveInvocationContext<java.lang.reflect.Method>,
        extension: org.junit.jupiter.api.extension.ExtensionContext,
    ) {
        val test = context.target.get()
        if (test.javaClass.classLoader === Game.loader) return invocation.proceed().let { }
        invocation.skip()
        Game.run(test, context.executable.name)
    }
}
