// The game's start: the stand-in mod loader (GameLaunch) makes the game's class loader, applying the mixin
// configurations every fabric.mod.json on the class path names as classes load, then the example host runs in it.
package org.melmevik.compose.example.launch

import java.io.File
import java.net.URLClassLoader
import net.fabricmc.loader.standin.GameLaunch

fun main() {
    val here = Launch::class.java.classLoader
    val urls = (here as? URLClassLoader)?.urLs
        ?: System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() }.toTypedArray()
    val game = GameLaunch.start(urls, here, listOf("org.melmevik.compose.example.launch."))
    try {
        game.loadClass("org.melmevik.compose.example.ExampleHostKt").getMethod("main").invoke(null)
    } catch (e: java.lang.reflect.InvocationTargetException) {
        throw e.targetException
    }
}

private object Launch
