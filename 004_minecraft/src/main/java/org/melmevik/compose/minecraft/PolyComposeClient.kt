package org.melmevik.compose.minecraft

import net.fabricmc.api.ClientModInitializer
import org.melmevik.compose.backend.PolyCompose
import org.melmevik.compose.host.BackStack
import org.melmevik.compose.minecraft.font.McFontService
import org.melmevik.compose.minecraft.platform.ComposeClasspathCheck
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.profile.ProfilerHooks
import org.melmevik.compose.minecraft.warmup.Warmup
import org.melmevik.compose.render.FontManager

/**
 * Fabric client entry point. The steps run in this order; the classpath check comes first so a
 * wrong runtime fails before any later step.
 */
object PolyComposeClient : ClientModInitializer {
    // Bundled Inter font family, loaded from the classpath
    private const val INTER = "assets/polycompose/fonts/inter"

    override fun onInitializeClient() {
        // Fail fast on a wrong-runtime classpath before anything below touches it
        ComposeClasspathCheck.verify()
        PolyCompose.install()
        // Register Inter's weight ladder before the first frame
        registerFonts()
        McFontService.init()
        // A lambda, so the owner is looked up on each call and follows the screen current at that
        // time, not the one at startup.
        BackStack.owner = { McScreens.current() }
        ProfilerHooks.install()
        Warmup.start()
    }

    /**
     * Load the bundled Inter family and register the weight->family ladder, so `FontWeight`
     * actually picks a weight.
     */
    private fun registerFonts() {
        // Resource paths resolve against the loader that loaded this class.
        val loader = javaClass.classLoader
        FontManager.loadFromResource("$INTER/Inter-Regular.ttf", "inter", loader)
        FontManager.loadFromResource("$INTER/Inter-Medium.ttf", "inter-medium", loader)
        FontManager.loadFromResource("$INTER/Inter-SemiBold.ttf", "inter-semibold", loader)
        FontManager.loadFromResource("$INTER/Inter-Bold.ttf", "inter-bold", loader)
        // The weight targets are the family names given to loadFromResource above, so each must be
        // loaded before it is registered here.
        FontManager.registerWeight("inter", 500, "inter-medium")
        FontManager.registerWeight("inter", 600, "inter-semibold")
        FontManager.registerWeight("inter", 700, "inter-bold")
        // Only claim the default slot if nothing has registered a default yet
        if (FontManager.fontData("__default__") == null) FontManager.setDefault("inter")
    }
}
