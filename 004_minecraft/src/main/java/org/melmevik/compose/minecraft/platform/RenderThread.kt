/*
 * Runs work on the render thread, inline when the caller is already there and otherwise through
 * the client's m_78135006; call waits for the result.
 */
package org.melmevik.compose.minecraft.platform

import java.util.concurrent.CompletableFuture
import java.util.concurrent.FutureTask
import java.util.function.Supplier
import net.minecraft.client.Minecraft
import org.melmevik.compose.host.HostErrors

public object RenderThread {

    @JvmStatic
    public fun isCurrent(): Boolean {
        // Without a client instance, any thread counts as the render thread.
        val client = Minecraft.m_20213497() ?: return true
        return client.m_33616981()
    }

    @JvmStatic
    public fun check(caller: Any, what: String): Boolean {
        if (isCurrent()) return true
        HostErrors.warn(
            "$what was called off the render thread by ${caller.javaClass.name}; the call was skipped",
            IllegalStateException("Called from thread ${Thread.currentThread().name}"),
        )
        return false
    }

    @JvmStatic
    public fun execute(task: Runnable) {
        if (isCurrent()) {
            task.run()
            return
        }
        Minecraft.m_20213497().m_78135006(task)
    }

    @JvmStatic
    public fun schedule(task: Runnable) {
        // Always queues under the list's lock and never runs inline, even on the render thread.
        val tasks = Minecraft.m_20213497().f_48187382!!
        synchronized(tasks) {
            tasks.add(FutureTask(task, Unit))
        }
    }

    @JvmStatic
    public fun <T> call(task: Supplier<T>): T {
        if (isCurrent()) return task.get()
        // Uses execute as the executor; join blocks this thread and wraps task failures in
        // CompletionException.
        return CompletableFuture.supplyAsync(task, ::execute).join()
    }
}
