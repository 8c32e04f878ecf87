package net.renvezo.galaxysettingstools

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs [retire] on the main thread and waits briefly for it. A compareAndSet handshake cancels the
 * posted runnable if it has not started by the timeout; once started, it is waited for to completion.
 */
internal object MainThreadReload {
    private const val WAITING = 0
    private const val RUNNING = 1
    private const val CANCELLED = 2

    fun run(main: Handler, retire: () -> Boolean): Boolean {
        // Already on the main looper, so run inline; posting and then waiting here would block the
        // thread that must run it.
        if (Looper.myLooper() == main.looper) return retire()
        val state = AtomicInteger(WAITING)
        val completed = CountDownLatch(1)
        var result = false
        var failure: Throwable? = null
        if (!main.post {
                // Loses only when the caller timed out and cancelled first; the runnable then does
                // nothing.
                if (!state.compareAndSet(WAITING, RUNNING)) return@post
                try {
                    result = retire()
                } catch (caught: Throwable) {
                    failure = caught
                } finally {
                    completed.countDown()
                }
            }
        ) return false

        var interrupted = false
        try {
            var finished = false
            try {
                finished = completed.await(750, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                interrupted = true
            }
            if (!finished) {
                // Cancel if the runnable has not started yet; otherwise wait until it finishes.
                if (!state.compareAndSet(WAITING, CANCELLED)) {
                    // Loop because an interrupt wakes await early; once started, the result is
                    // always waited for.
                    while (completed.count != 0L) {
                        try { completed.await() } catch (_: InterruptedException) { interrupted = true }
                    }
                } else {
                    return false
                }
            }
            failure?.let { throw it }
            return result
        } finally {
            // Restore the interrupt flag swallowed during the waits.
            if (interrupted) Thread.currentThread().interrupt()
        }
    }
}
