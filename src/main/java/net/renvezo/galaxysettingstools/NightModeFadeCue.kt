/*
 * Carries a night-mode fade request between processes as an ordered broadcast and parses it back
 * on the receiving side. send stamps the mode and an uptime and passes the final result code to
 * onReady as a delay. read rebuilds the cue only if it is fresh and names a concrete night or day
 * mode.
 */
package net.renvezo.galaxysettingstools

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Process
import android.os.SystemClock

data class NightModeFadeCue(val mode: Int, val requestedAt: Long) {
    companion object {
        const val ACTION = "net.renvezo.galaxysettingstools.action.NIGHT_MODE_FADE_CUE"
        /**
         * Upper bound in ms on any handoff delay, used both for clamped result codes and in
         * NightModeFade.timeToReturn.
         */
        const val MAX_HANDOFF_DELAY = 255L
        const val SENDER_PERMISSION = "android.permission.WRITE_SECURE_SETTINGS"
        private const val MODE = "mode"
        private const val TIME = "requested_at"

        /**
         * onReady gets the result code left by the receivers, clamped to 0..255. If no receiver
         * sets one it stays RESULT_CANCELED, which is 0, and a RESULT_OK of -1 also becomes 0.
         */
        fun send(context: Context, mode: Int, requestedAt: Long, onReady: (Long) -> Unit) {
            val result = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) =
                    onReady(
                        resultCode.toLong()
                            .coerceIn(0L, MAX_HANDOFF_DELAY)
                    )
            }
            try {
                // Only dynamically registered receivers in com.android.systemui that hold
                // SENDER_PERMISSION get the intent, and it is sent as the calling user.
                context.sendOrderedBroadcastAsUser(
                    Intent(ACTION).setPackage("com.android.systemui").addFlags(
                        Intent.FLAG_RECEIVER_REGISTERED_ONLY or Intent.FLAG_RECEIVER_FOREGROUND
                    ).putExtra(MODE, mode).putExtra(TIME, requestedAt),
                    Process.myUserHandle(), SENDER_PERMISSION,
                    result,
                    null, Activity.RESULT_CANCELED, null, null
                )
            } catch (error: RuntimeException) {
                HookEntry.log("NIGHT_MODE_FADE_CUE_FAILED ${error.javaClass.simpleName}")
                // A failed send still calls onReady, so the caller goes on with no delay.
                onReady(0)
            }
        }

        fun read(intent: Intent): NightModeFadeCue? {
            if (intent.action != ACTION) return null
            // Missing extras fall back to 0, and a mode of 0 fails the check below.
            val mode = intent.getIntExtra(MODE, 0)
            val requestedAt = intent.getLongExtra(TIME, 0)
            // Both stamps come from uptimeMillis, the same clock since boot in sender and
            // receiver. The age must be from 0 to 1200 ms, so a stamp ahead of this clock is
            // rejected.
            val age = SystemClock.uptimeMillis() - requestedAt
            // Cues older than this are stale.
            return if (
                (mode == Configuration.UI_MODE_NIGHT_YES || mode == Configuration.UI_MODE_NIGHT_NO) &&
                age in 0 until 1_201L
            ) NightModeFadeCue(mode, requestedAt) else null
        }
    }
}
