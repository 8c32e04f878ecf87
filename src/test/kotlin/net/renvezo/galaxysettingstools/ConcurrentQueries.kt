package net.renvezo.galaxysettingstools

import android.content.Intent
import android.content.pm.ResolveInfo
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Robolectric's package manager, recording the thread of each provider query; an activity query
 * waits up to a second for a provider query to begin, so one started beside it shows.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ConcurrentQueries : ShadowApplicationPackageManager() {
    @Implementation
    override fun queryIntentActivitiesAsUser(intent: Intent, flags: Int, userId: Int): List<ResolveInfo> {
        providerStarted.await(1, TimeUnit.SECONDS)
        return super.queryIntentActivitiesAsUser(intent, flags, userId)
    }

    @Implementation
    override fun queryIntentContentProvidersAsUser(intent: Intent, flags: Int, userId: Int): List<ResolveInfo> {
        providerThreads += Thread.currentThread().name
        providerStarted.countDown()
        return super.queryIntentContentProvidersAsUser(intent, flags, userId)
    }

    companion object {
        val providerThreads = CopyOnWriteArrayList<String>()
        var providerStarted = CountDownLatch(1)
    }
}
