/*
 * Checks that the module reuses the camera cutout list. During its own onPostExecute, the stored
 * list keeps its identity but gets new row objects. A later call with another list replaces the
 * field, leaves the stored list unchanged and logs nothing more.
 */
package net.renvezo.galaxysettingstools

import com.samsung.android.settings.display.CameraCutoutFragment
import hosts.HostProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraCutoutTest {
    @Test
    fun `the stored list is rebuilt in place during its own onPostExecute, any other list is left alone`() {
        val host = HostProcess.start(HostProcess.SETTINGS, sdk = 37)
        val fragment = CameraCutoutFragment(listOf("com.example.a", "com.example.b"))
        val worker = fragment.load()
        host.await { fragment.packages != null }
        val stored = fragment.packages!!
        val loaded = stored.toList()
        host.await { fragment.shown != null }
        assertSame(stored, fragment.packages)
        assertEquals(loaded.map { it.packageName }, stored.map { it.packageName })
        // Every row is a new object, so the rows were rebuilt rather than kept.
        assertTrue(stored.indices.all { stored[it] !== loaded[it] })
        assertTrue(host.log.any { it.startsWith("CUTOUT_LIST_REUSE rows=2 ") })

        val before = stored.toList()
        worker.onPostExecute(ArrayList(before))
        // A list that is not the stored one becomes the new packages value as it is.
        assertNotSame(stored, fragment.packages)
        assertEquals(before, stored)
        assertEquals(1, host.log.count { it.startsWith("CUTOUT_LIST_REUSE") })
    }
}
