/*
 * Checks how the module times an edge panel's refresh after a night-mode change in the launcher.
 * While the panel is invisible, the refresh waits until the panel turns visible or 650 ms pass. A
 * visible panel refreshes on the change itself. Refreshes are read from the uiMode values the
 * panel records.
 */
package net.renvezo.galaxysettingstools

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import com.sec.android.app.launcher.edgepanel.EdgePanelView
import hosts.HostProcess
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EdgePanelTest {
    @Test
    fun `a hidden edge panel's night refresh waits until it shows or 650 ms, a shown one refreshes at once`() {
        val host = HostProcess.start(HostProcess.LAUNCHER)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val panel = EdgePanelView(activity).apply { visibility = View.INVISIBLE }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(panel)
        var config = Configuration(host.application.resources.configuration)
        // XOR with UI_MODE_NIGHT_MASK (0x30) swaps NIGHT_NO 0x10 and NIGHT_YES 0x20. The change is
        // then delivered to both the application and the panel.
        fun flip(): Configuration {
            config = Configuration(config).apply { uiMode = uiMode xor Configuration.UI_MODE_NIGHT_MASK }
            host.application.onConfigurationChanged(config)
            panel.dispatchConfigurationChanged(config)
            return config
        }

        val dark = flip()
        assertEquals(emptyList<Int>(), panel.refreshes)
        panel.visibility = View.VISIBLE
        host.await { panel.refreshes.isNotEmpty() }
        assertEquals(listOf(dark.uiMode), panel.refreshes)

        val light = flip()
        assertEquals(listOf(dark.uiMode, light.uiMode), panel.refreshes)

        panel.visibility = View.INVISIBLE
        val again = flip()
        // At 600 ms the hidden panel has not refreshed; 50 ms more reaches 650 and the refresh
        // runs.
        host.pass(Duration.ofMillis(600))
        assertEquals(2, panel.refreshes.size)
        host.pass(Duration.ofMillis(50))
        assertEquals(listOf(dark.uiMode, light.uiMode, again.uiMode), panel.refreshes)
    }
}
