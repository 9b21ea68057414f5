// The job tests run in the game's class loader, started as the mod loader starts it (the stand-in GameLaunch: the
// mixin configurations every fabric.mod.json names are applied as classes load). A job test runs its body there.
package org.melmevik.compose.minecraft.jobs.launch

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import net.fabricmc.loader.standin.GameLaunch

object Game {
    /** The game's loader, with Mixin started on it; the game directory is a temp folder. */
    val loader: GameLaunch.GameLoader by lazy {
        val dir = Files.createTempDirectory("polycompose-game").toFile().apply { deleteOnExit() }
        System.setProperty("stubs.gameDir", dir.path)
        System.setProperty("java.awt.headless", "true")
        // the game's mods: the class path, and the stand-in mods of the tests (Controlify, Gnetum)
        val urls = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() } +
            listOf("mods/controlify/", "mods/gnetum/").map { checkNotNull(Game::class.java.classLoader.getResource(it)) }
        // kotlin.test finds its asserter through the context loader once; found here, a later lookup under another
        // test's loader can't pick a copy of it from that loader
        kotlin.test.asserter
        GameLaunch.start(urls.toTypedArray(), Game::class.java.classLoader,
            listOf("kotlin.", "org.junit.", "org.opentest4j.", "org.melmevik.compose.minecraft.jobs.launch."))
    }

    val current: GameLaunch.GameLoader get() = loader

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
