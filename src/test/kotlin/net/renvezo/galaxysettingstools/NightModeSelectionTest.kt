/*
 * Checks night mode selection in Settings on SDK 37. setNightMode runs on the SettingsNightMode
 * worker, and a quick second choice, which Settings would drop while its theme change settles, is
 * recovered. The recovery sends a fade cue to SystemUI and waits the time the receiver answers, 40
 * ms here. Only then does it set the mode, as recorded by RecordingUiModeManager.
 */
package net.renvezo.galaxysettingstools

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.android.settings.SettingsActivity
import com.samsung.android.settings.display.controller.SecDarkModePreferenceController
import com.samsung.android.settings.widget.SecHorizontalRadioPreference
import hosts.HostProcess
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUiModeManager::class])
class NightModeSelectionTest {
    @Test
    fun `night mode is set on the worker and a quick second choice is recovered after the fade cue`() {
        val host = HostProcess.start(HostProcess.SETTINGS, sdk = 37)
        // calls is a shared static list, so it is cleared before use.
        val calls = RecordingUiModeManager.calls.apply { clear() }
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val preference = SecHorizontalRadioPreference(activity, SecDarkModePreferenceController(activity))
        val light = View(activity)
        val dark = View(activity)
        activity.findViewById<ViewGroup>(android.R.id.content).apply {
            addView(light)
            addView(dark)
        }
        // SystemUI answers the cue with the time its fade needs.
        val cues = mutableListOf<Intent>()
        host.application.registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    cues += intent
                    // The result code carries the fade time back to the sender.
                    resultCode = 40
                }
            },
            IntentFilter(NightModeFadeCue.ACTION),
            Context.RECEIVER_NOT_EXPORTED,
        )

        preference.option("1").onClick(dark)
        host.await { calls.isNotEmpty() }
        // Option 1 sets MODE_NIGHT_YES on the worker.
        assertEquals(listOf("${UiModeManager.MODE_NIGHT_YES}@SettingsNightMode"), calls)

        host.pass(Duration.ofMillis(100))
        // Settings drops this choice while its theme change settles; tapping it again is recovered.
        preference.option("0").onClick(light)
        preference.option("0").onClick(light)
        assertTrue(host.log.contains("NIGHT_MODE_RAPID_SELECTION_RECOVERED"))
        host.await { cues.isNotEmpty() }
        val answeredAt = SystemClock.uptimeMillis()
        assertEquals("com.android.systemui", cues.single().`package`)
        assertEquals(Configuration.UI_MODE_NIGHT_NO, cues.single().getIntExtra("mode", 0))
        // Before the fade time passes, only the first setNightMode has run.
        assertEquals(1, calls.size)
        // The answer comes back from the worker's send on a later message, so time passes in steps.
        host.await { host.pass(Duration.ofMillis(1)); calls.size == 2 }
        // At least the answered 40 ms passed between the answer and the second call.
        assertTrue(SystemClock.uptimeMillis() - answeredAt >= 40)
        assertEquals("${UiModeManager.MODE_NIGHT_NO}@SettingsNightMode", calls.last())
    }
}
