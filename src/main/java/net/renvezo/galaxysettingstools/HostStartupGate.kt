/*
 * Runs an action at once if the current user is unlocked, and otherwise once, on the first
 * ACTION_USER_UNLOCKED broadcast.
 */
package net.renvezo.galaxysettingstools

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserManager

/** Holds the host's start back until the user has unlocked the device. */
internal object HostStartupGate {
    /**
     * A missing UserManager counts as locked.
     */
    fun unlocked(app: Context): Boolean =
        app.getSystemService(UserManager::class.java)?.isUserUnlocked == true

    fun whenUnlocked(app: Application, action: () -> Unit) {
        if (unlocked(app)) {
            action()
            return
        }
        app.registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Unregistering before the action keeps a second broadcast from running it
                    // again.
                    app.unregisterReceiver(this)
                    action()
                }
            },
            IntentFilter(Intent.ACTION_USER_UNLOCKED),
        )
    }
}
