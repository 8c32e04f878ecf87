/*
 * Checks the module's navigation mode changes in Settings on SDK 37. Mode commits run in order on
 * the SettingsNavigationMode worker, and choosing gestures posts one wallet warm-up. The settings
 * list stops over-scrolling until it has been still for a while.
 */
package net.renvezo.galaxysettingstools

import android.view.View
import android.view.ViewGroup
import com.android.settings.SettingsActivity
import com.android.settingslib.utils.ThreadUtils
import com.samsung.android.settings.Rune
import com.samsung.android.settings.navigationbar.NavigationBarSettings
import hosts.HostProcess
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationModeTest {
    @Test
    fun `mode commits run on the worker in order, gestures warm the wallet, a still list pauses over-scroll`() {
        Rune.relativeLink = true
        val host = HostProcess.start(HostProcess.SETTINGS, sdk = 37)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val page = NavigationBarSettings().apply { attach(activity) }
        val list = page.getListView().apply { overScrollMode = View.OVER_SCROLL_ALWAYS }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(list)
        page.onResume()
        val preference = page.gesturePreference
        val commits = preference.interactor.commits
        val warmed = ThreadUtils.posted.get()

        preference.setGestureMode()
        assertEquals(View.OVER_SCROLL_NEVER, list.overScrollMode)
        host.await { commits.size == 1 }
        preference.radioButton.isChecked = true
        host.await { commits.size == 2 }
        // Entries read mode@thread: gesture mode 2 comes first, then 0 from the radio button.
        assertEquals(listOf("2@SettingsNavigationMode", "0@SettingsNavigationMode"), commits)
        // Exactly one extra task was posted, the wallet warm-up.
        assertEquals(warmed + 1, ThreadUtils.posted.get())

        // After 500 ms without movement, over-scroll is back to ALWAYS.
        host.pass(Duration.ofMillis(500))
        assertEquals(View.OVER_SCROLL_ALWAYS, list.overScrollMode)
    }
}
