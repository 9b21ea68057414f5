package org.melmevik.compose.composables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.melmevik.compose.render.ImageLoader
import org.melmevik.compose.render.ImageSource
import org.melmevik.compose.render.PolyBitmap
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

/**
 * Loads an [ImageSource] asynchronously and remembers the outcome.
 *
 * The state starts as [ImageState.Loaded] when the loader already has the image cached, otherwise as
 * [ImageState.Loading], and resolves to [ImageState.Loaded] or [ImageState.Failed]. After a failed
 * load another attempt is made as long as [ImageLoader.retryDelayMillis] reports a delay (waiting at
 * least [MIN_RETRY_MILLIS]); without one the state stays [ImageState.Failed].
 */
@Composable
fun rememberImage(source: ImageSource): ImageState {
    // Keyed on source, so a new source gets a fresh state. A cached image starts as Loaded and
    // never shows Loading.
    val state = remember(source) {
        val cached = ImageLoader.cached(source)
        mutableStateOf<ImageState>(cached?.let(ImageState::Loaded) ?: ImageState.Loading)
    }

    // Keyed on state, which changes with source, so a new source cancels the running loop and
    // starts another.
    LaunchedEffect(state) {
        // A cache hit needs no load.
        if (state.value is ImageState.Loaded) return@LaunchedEffect
        while (true) {
            val attempt = try {
                ImageState.Loaded(ImageLoader.loadAsync(source).awaitImage())
            } catch (throwable: CancellationException) {
                // Rethrow so that cancelling the effect leaves the state unchanged instead of
                // recording a Failed.
                throw throwable
            } catch (throwable: Exception) {
                ImageState.Failed(throwable)
            }
            state.value = attempt
            if (attempt is ImageState.Loaded) return@LaunchedEffect
            // Retry only while the loader reports a delay; without one the state stays Failed.
            val delayMillis = ImageLoader.retryDelayMillis(source) ?: return@LaunchedEffect
            // A reported delay of 0 or 100 ms still waits 250 ms, so repeated failures never spin.
            delay(delayMillis.coerceAtLeast(MIN_RETRY_MILLIS))
        }
    }

    // Reading the value during composition makes the caller recompose when the load settles.
    return state.value
}

private const val MIN_RETRY_MILLIS = 250L

private suspend fun <T> CompletableFuture<T>.awaitImage(): T = suspendCancellableCoroutine { continuation ->
    whenComplete { value, throwable ->
        if (throwable == null) {
            continuation.resume(value)
        } else {
            // Unwrap CompletionException so Failed holds the loader's own exception.
            continuation.resumeWithException((throwable as? CompletionException)?.cause ?: throwable)
        }
    }
    // Cancelling the coroutine also cancels the future.
    continuation.invokeOnCancellation { cancel(false) }
}
