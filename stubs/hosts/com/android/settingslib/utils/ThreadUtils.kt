// Stand-in for settingslib's ThreadUtils: runs work on a background thread.
package com.android.settingslib.utils

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

object ThreadUtils {
    private val background = Executors.newCachedThreadPool()
    val posted = AtomicInteger()

    @JvmStatic
    fun postOnBackgroundThread(runnable: Runnable): Future<*> = background.submit(runnable).also { posted.incrementAndGet() }
}
