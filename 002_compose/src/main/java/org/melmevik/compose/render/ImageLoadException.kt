package org.melmevik.compose.render

import java.io.IOException

/**
 * An image could not be obtained. [retryable] tells whether trying again can help; [cause] carries
 * the underlying failure, if any.
 */
class ImageLoadException(
    message: String,
    val retryable: Boolean = true,
    cause: Throwable? = null,
) : IOException(message, cause)
