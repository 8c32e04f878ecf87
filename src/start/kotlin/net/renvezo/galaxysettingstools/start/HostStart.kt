package net.renvezo.galaxysettingstools.start

import hosts.HostProcess
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts a stand-in host process (-Dhost=com.android.settings, com.android.systemui or
 * com.sec.android.app.launcher; -Dsdk picks the Android version) with the module loaded by the
 * Xposed stand-in, and prints the module log.
 */
@RunWith(RobolectricTestRunner::class)
class HostStart {
    @Test
    fun start() {
        val name = System.getProperty("host") ?: HostProcess.SETTINGS
        val sdk = System.getProperty("sdk")?.toInt() ?: if (name == HostProcess.SETTINGS) 35 else 37
        val host = HostProcess.start(name, sdk)
        host.await { host.log.any { it.endsWith("_READY version=69 pid=${android.os.Process.myPid()}") } || host.log.any { it.startsWith("HOST_") } }
        println("module log of $name (SDK $sdk):")
        host.log.forEach { println("  $it") }
    }
}
