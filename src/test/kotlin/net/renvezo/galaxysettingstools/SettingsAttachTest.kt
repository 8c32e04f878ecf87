/*
 * Checks when the module attaches to Settings and when it refuses to. Attachment waits for user
 * unlock and happens once. Other manufacturers, SDKs and processes get nothing, and a crash guard
 * blocks a start after repeated crashes. The ready helper counts version 69 ready lines in a
 * host's log, and StartupPolicy.nextCount is checked directly for its counting rule.
 */
package net.renvezo.galaxysettingstools

import android.content.Intent
import android.os.UserManager
import android.provider.Settings
import android.widget.TextView
import hosts.HostProcess
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAttachTest {
    private fun HostProcess.ready() = log.count { it.startsWith("SETTINGS_HOOKS_READY version=69") }

    @Test
    fun `Settings attaches once after unlock and the module screen then reads ready`() {
        val module = RuntimeEnvironment.getApplication()
        Settings.Global.putInt(module.contentResolver, "boot_count", 2)
        val users = shadowOf(module.getSystemService(UserManager::class.java))
        users.setUserUnlocked(false)
        val host = HostProcess.start(HostProcess.SETTINGS)
        // While the user is locked, no ready line is logged.
        assertEquals(0, host.ready())

        users.setUserUnlocked(true)
        host.application.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED))
        host.await { host.ready() == 1 }
        // A second onCreate does not attach again; the count stays at 1.
        host.application.onCreate()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        host.await {
            screen.pause().resume()
            screen.get().findViewById<TextView>(R.id.host_status).text == module.getString(R.string.status_ready)
        }
        assertEquals(1, host.ready())
    }

    @Test
    fun `nothing attaches off Samsung devices, on other SDKs or in processes outside the scope`() {
        for (host in listOf(
            HostProcess.start(HostProcess.SETTINGS, manufacturer = "Google"),
            HostProcess.start(HostProcess.SETTINGS, sdk = 34),
            HostProcess.start(HostProcess.LAUNCHER, sdk = 36),
        )) {
            assertTrue(host.framework.modules().isEmpty())
            assertFalse(host.log.any { it.contains("_READY") })
        }
    }

    @Test
    fun `three crashes within ten minutes block the next start until a run stays healthy`() {
        // Each crashing start reaches ready, runs for a minute, then crashes.
        fun crashingStart(pid: Int) = HostProcess.start(HostProcess.SETTINGS, pid = pid).also {
            assertEquals(1, it.ready())
            it.pass(Duration.ofMinutes(1))
            it.crash()
        }
        crashingStart(101)
        crashingStart(102)
        // This start outlives the health check, so the two crashes before it no longer count.
        HostProcess.start(HostProcess.SETTINGS, pid = 103).also {
            it.pass(Duration.ofSeconds(95))
            it.crash()
        }
        crashingStart(104)
        crashingStart(105)
        crashingStart(106)
        val blocked = HostProcess.start(HostProcess.SETTINGS, pid = 107)
        // The blocked start logs only the guard line: the three crashes after the healthy run
        // count, and the two before it do not.
        assertEquals(listOf("HOST_CRASH_GUARD process=com.android.settings"), blocked.log)
    }

    @Test
    fun `the startup policy counts crashes less than ten minutes apart, up to three`() {
        val minute = 60_000L
        val crash = StartupPolicy.Exit.CRASH
        // Arguments are the previous count, a boolean, two times and the exit kind. A crash one
        // minute after the last one adds 1, and the count stops at 3. true resets to 0, an
        // 11-minute gap resets, a second time earlier than the first resets, and an intentional
        // exit resets.
        assertEquals(1, StartupPolicy.nextCount(0, false, minute, 2 * minute, crash))
        assertEquals(3, StartupPolicy.nextCount(3, false, minute, 2 * minute, crash))
        assertEquals(0, StartupPolicy.nextCount(2, true, minute, 2 * minute, crash))
        assertEquals(0, StartupPolicy.nextCount(2, false, minute, 12 * minute, crash))
        assertEquals(0, StartupPolicy.nextCount(2, false, 5 * minute, minute, crash))
        assertEquals(0, StartupPolicy.nextCount(2, false, minute, 2 * minute, StartupPolicy.Exit.INTENTIONAL))
    }
}
