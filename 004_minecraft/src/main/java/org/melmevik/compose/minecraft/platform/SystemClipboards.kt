/*
 * Declares the internal Log4j logger that the clipboard adapters pass to their warnings.
 */
package org.melmevik.compose.minecraft.platform

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

internal val LOGGER: Logger = LogManager.getLogger("PolyCompose/Clipboard")
