package org.melmevik.compose.host.controller

/**
 * One button hint shown on the controller guide. NONE and unlabelled registrations are omitted
 * from the hint list.
 */
public class ControllerHint(
    /** The button this hint is for. */
    public val button: ControllerButton,

    /** The action label registered with [Modifier.controllerAction][org.melmevik.compose.host.controller.controllerAction]. */
    public val label: String,
)
