/*
 * Checks HostUriHandler.openUri on a bare client. With no screen open, the link is dropped. With a
 * parent screen open, surrounding spaces are trimmed and a class_407 screen opens, holding the
 * parsed URI and the parent; declining it brings the parent back. Each refused link leaves the
 * parent as the current screen. The refused links include an uppercase file scheme, script and
 * data schemes, a jar URL, links with no scheme, and a host containing a space.
 */
package org.melmevik.compose.minecraft.platform

import java.net.URI
import java.nio.file.Files
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_407
import net.minecraft.class_437
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class HostUriHandlerTest {
    private val client = class_310(Files.createTempDirectory("links"), 0L, 320, 240)

    @Test
    fun linksAskBeforeOpeningAndUnsafeSchemesAreRefused() {
        HostUriHandler.openUri("https://example.org/a")
        assertNull(client.field_1755, "without a screen the link is dropped")

        val parent = object : class_437(class_2561.method_43470("parent")) {}
        client.method_1507(parent)
        HostUriHandler.openUri(" https://example.org/a?b=c ")
        val confirm = client.field_1755 as class_407
        assertEquals(URI("https://example.org/a?b=c"), confirm.uri())
        assertSame(parent, confirm.parent())
        confirm.confirm(false)

        val refused = listOf(
            "FILE:///etc/passwd", "javascript:alert(1)", "data:text/html,hi", "vbscript:msgbox",
            "jar:file:/mod.jar!/a", "relative/page.html", "//example.org/no-scheme", "https://bad host",
        )
        for (link in refused) {
            HostUriHandler.openUri(link)
            assertSame(parent, client.field_1755, link)
        }
    }
}
