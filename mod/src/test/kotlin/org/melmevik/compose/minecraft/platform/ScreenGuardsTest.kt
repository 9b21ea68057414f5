package org.melmevik.compose.minecraft.platform

import java.nio.file.Files
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_437
import org.melmevik.compose.minecraft.mixin.screen.Mixin_ScreenGuard
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.test.assertSame

class ScreenGuardsTest {
    private val client = class_310(Files.createTempDirectory("screen-guards"), 0L, 320, 240)
    private val handler = Mixin_ScreenGuard::class.java
        .getDeclaredMethod("polycompose\$guardScreen", class_437::class.java, CallbackInfo::class.java)
        .apply { isAccessible = true }

    private fun screen(name: String) = object : class_437(class_2561.method_43470(name)) {}

    /** The client's setScreen with the guard mixin at its head, as the game runs it. */
    private fun setScreen(next: class_437?) {
        val ci = CallbackInfo("method_1507", true)
        handler.invoke(Mixin_ScreenGuard(), next, ci)
        if (!ci.isCancelled) client.method_1507(next)
    }

    @Test
    fun guardsVetoReplacementOfTheirScreenOnly() {
        val a = screen("a")
        val b = screen("b")
        val c = screen("c")
        setScreen(a)
        val onlyClose = McScreens.preventReplacement(a) { it == null }
        setScreen(b)
        assertSame(a, client.field_1755, "the veto keeps the open screen")
        onlyClose.close()

        // A guard never stops its own screen from opening, and vetoes once that screen is current.
        val bGuard = McScreens.preventReplacement(b) { false }
        setScreen(b)
        assertSame(b, client.field_1755)
        setScreen(c)
        assertSame(b, client.field_1755)
        bGuard.close()

        // A guard that throws counts as a yes.
        val throwing = McScreens.preventReplacement(Any()) { error("guard failed") }
        setScreen(c)
        assertSame(c, client.field_1755)
        throwing.close()

        // A guard whose screen is no longer open is dropped, not asked.
        McScreens.preventReplacement(a) { false }
        setScreen(b)
        assertSame(b, client.field_1755)
        setScreen(a)
        setScreen(null)
        assertNull(client.field_1755)

        // Owners that are not screens keep their guard until it is closed.
        val modGuard = McScreens.preventReplacement(Any()) { it === c }
        setScreen(b)
        assertNull(client.field_1755)
        setScreen(c)
        assertSame(c, client.field_1755)
        modGuard.close()
        setScreen(b)
        assertSame(b, client.field_1755)
    }
}
