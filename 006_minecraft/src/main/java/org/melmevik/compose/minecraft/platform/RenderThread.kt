package org.melmevik.compose.minecraft.platform

import java.util.concurrent.CompletableFuture
import java.util.function.Supplier

import net.minecraft.class_310

import org.melmevik.compose.host.HostErrors

/**
 * One question, many call sites: *run this now, or hand it to the thread
 * that owns Minecraft's loop?*
 */
object RenderThread {

    /**
     * Whether the caller is on Minecraft's render thread. Returns `true`
     * while no client instance exists yet.
     */
    @JvmStatic
    fun isCurrent(): Boolean {
        // Before the client instance exists there is no loop to hand work to, so callers run
        // inline.
        val mc = class_310.method_1551() ?: return true
        return mc.method_18854()
    }

    /**
     * Whether the call may proceed: `true` on the render thread, otherwise
     * logs a warning naming [caller] and [what] and returns `false`.
     */
    @JvmStatic
    fun check(caller: Any, what: String): Boolean {
        // On success nothing is logged. The exception only records the offending thread's name in
        // the warning.
        if (isCurrent()) return true
        HostErrors.warn(
            "$what was called off the render thread by ${caller.javaClass.name}; the call was skipped",
            IllegalStateException("Called from thread ${Thread.currentThread().name}"),
        )
        return false
    }

    /**
     * Runs [task] now when already on the render thread, otherwise queues it
     * onto Minecraft's own task executor, which drains on the render thread.
     */
    @JvmStatic
    fun execute(task: Runnable) = if (isCurrent()) task.run() else class_310.method_1551().execute(task)

    /**
     * Queues [task] onto Minecraft's task executor unconditionally —
     * [execute] without the current-thread fast path.
     */
    @JvmStatic
    fun schedule(task: Runnable) {
        // This is queued even on the render thread, so the task runs after the current work
        // instead of re-entering it.
        class_310.method_1551().method_63588(task)
    }

    /**
     * Runs [task] on the render thread and waits for its result, from
     * anywhere. On the render thread itself the task runs inline.
     */
    @JvmStatic
    fun <T> call(task: Supplier<T>): T {
        if (isCurrent()) return task.get()
        // The executor is execute, which queues here because the caller is off-thread. join blocks
        // until the render thread drains the task and rethrows its failure wrapped in a
        // CompletionException. It never returns if the render thread is waiting on the caller.
        return CompletableFuture.supplyAsync(task) { task -> execute(task) }.join()
    }
}
