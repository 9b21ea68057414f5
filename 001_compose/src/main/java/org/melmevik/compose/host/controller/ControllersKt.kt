@file:JvmName("ControllersKt")

package org.melmevik.compose.host.controller

import androidx.compose.ui.input.key.KeyEvent

/** True only while a high-level controller action callback is dispatching. */
public val KeyEvent.isFromController: Boolean get() = Controllers.isDispatching
