/*
 * Runs work off the calling thread: submit hands tasks to a cached pool and schedule hands them to
 * one delayed-task thread. Both executors are created lazily on first use and share one factory of
 * numbered daemon threads.
 */
package org.melmevik.compose.minecraft.platform

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object BackgroundTasks {
    private val counter = AtomicInteger()
    /**
     * Daemon threads do not keep the JVM alive at exit.
     */
    private val threads = ThreadFactory { task ->
        Thread(task, "PolyCompose-${counter.incrementAndGet()}").apply { isDaemon = true }
    }
    private val pool by lazy { Executors.newCachedThreadPool(threads) }
    private val scheduler by lazy { Executors.newSingleThreadScheduledExecutor(threads) }

    @JvmStatic
    fun submit(task: Runnable): Future<*> = pool.submit(task)

    @JvmStatic
    fun schedule(task: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
        scheduler.schedule(task, delay, unit)
}
