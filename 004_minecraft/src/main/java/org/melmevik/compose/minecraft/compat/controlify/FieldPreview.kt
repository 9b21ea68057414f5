package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.ui.text.TextRange

/**
 * The focused text field slice the on-screen keyboard preview needs: what is
 * typed, what is selected, and how to render it.
 *
 * See [KeyboardPreview].
 */
public data class FieldPreview internal constructor(
    val text: String,

    /** Null when the field carries no selection. */
    val selection: TextRange?,

    /** Draw the text masked as `*`. */
    val password: Boolean,

    /** The field's placeholder, drawn at reduced alpha when [text] is empty. */
    val hint: String?
)
