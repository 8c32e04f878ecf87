/*
 * A storage stats shadow whose package queries block until the test releases semaphore permits, so
 * a test decides when each query completes.
 */
package net.renvezo.galaxysettingstools

import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.os.UserHandle
import java.util.UUID
import java.util.concurrent.Semaphore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageStatsManager

/** Robolectric's storage stats, each query waiting for a permit the test hands out. */
@Implements(StorageStatsManager::class)
class SlowStorageStats : ShadowStorageStatsManager() {
    @Implementation
    override fun queryStatsForPackage(uuid: UUID, packageName: String, user: UserHandle): StorageStats {
        // With no permit available this blocks the querying thread indefinitely.
        permits.acquire()
        return super.queryStatsForPackage(uuid, packageName, user)
    }

    companion object {
        /**
         * Starts with zero permits and is shared by every instance, so each release lets exactly
         * one query through.
         */
        val permits = Semaphore(0)
    }
}
