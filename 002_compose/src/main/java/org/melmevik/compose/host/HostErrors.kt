package org.melmevik.compose.host

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.ConcurrentHashMap
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Error reporter that prints the full stack trace once per distinct failure, then demotes
 * repeats to one debug line.
 *
 * Failures are recognized by origin - the context, the exception, where it was thrown, and the
 * root cause - so each distinct failure surfaces with its trace once.
 */
@StabilityInferred(parameters = 1)
object HostErrors {
    private val LOGGER = LogManager.getLogger("PolyCompose")

    // Memory guard only: a process that mass-produces distinct failures clears the set and
    // re-surfaces traces instead of growing without bound.
    private const val MAX_TRACKED = 512
    private val reported = ConcurrentHashMap.newKeySet<String>()

    /** Logs once per distinct failure with its stack trace, then as a one-line debug repeat. */
    @JvmStatic
    @JvmOverloads
    fun warn(context: String, failure: Throwable, logger: Logger = LOGGER) {
        if (firstTime(context, failure)) logger.warn(context, failure)
        else logger.debug("{} (repeated): {}", context, failure.toString())
    }

    /** [warn] at error level. */
    @JvmStatic
    @JvmOverloads
    fun error(context: String, failure: Throwable, logger: Logger = LOGGER) {
        if (firstTime(context, failure)) logger.error(context, failure)
        else logger.debug("{} (repeated): {}", context, failure.toString())
    }

    private fun firstTime(context: String, failure: Throwable): Boolean {
        // The whole set is cleared rather than evicted one at a time, so after a clear every
        // failure logs its full trace once more.
        if (reported.size >= MAX_TRACKED) reported.clear()
        return reported.add(signature(context, failure))
    }

    private fun signature(context: String, failure: Throwable): String {
        // Follows the cause chain at most 16 deep and stops when a cause points to itself. For
        // example, A caused by B caused by C gives root C.
        val root = generateSequence(failure) { it.cause?.takeIf { c -> c !== it } }.take(16).last()
        // The message is part of the signature, so failures that differ only in message are each
        // logged with a trace.
        return "$context|${failure.javaClass.name}|${failure.message}|${failure.stackTrace.firstOrNull()}" +
                "|${root.javaClass.name}|${root.stackTrace.firstOrNull()}"
    }
}
