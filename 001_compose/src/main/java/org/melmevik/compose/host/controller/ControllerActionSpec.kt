package org.melmevik.compose.host.controller

/**
 * An immutable description of a controller action: its identity, display name, default binding,
 * category, radial flag and context.
 */
public class ControllerActionSpec @JvmOverloads constructor(
    public val id: String,
    public val name: String,
    public val defaultButton: ControllerButton,
    public val category: String,
    public val radial: Boolean,
    public val context: ControllerContext = ControllerContext.Gameplay,
)
