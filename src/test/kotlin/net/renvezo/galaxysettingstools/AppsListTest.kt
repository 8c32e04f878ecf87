/*
 * Drives the app list screen of Settings inside a simulated Settings host and checks two things
 * the module changes there. The first test covers a confirmation click that rebuilds the list
 * once, and a composite filter that loses a repeated installer predicate. The second covers
 * sorting by size: the module's own size scan fills the rows, and the list's size request comes
 * back when the hooks retire. Both tests open the list fragment through the open helper against
 * one shared SettingsActivity. They then read the adapter's recorded rebuilds, the session flags
 * and the host log.
 */
package net.renvezo.galaxysettingstools

import android.app.AlertDialog
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.pm.ApplicationInfo
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.android.settings.SettingsActivity
import com.android.settings.applications.manageapplications.AppFilterRegistry
import com.android.settings.applications.manageapplications.ManageApplications
import com.android.settingslib.applications.ApplicationsState
import hosts.HostProcess
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class AppsListTest {
    /**
     * Built on first use, so in both tests the host process is started before the activity exists.
     */
    private val activity by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }

    /**
     * Runs the fragment's attach, create and view steps by hand, in the order a fragment manager
     * would, and returns the inflated root; the !! fails the test if no view is made.
     */
    private fun ManageApplications.open(): View {
        attach(activity)
        onCreate(null)
        return onCreateView(LayoutInflater.from(activity), null, null)!!
    }

    @Test
    fun `a confirmation click rebuilds once and a repeated installer predicate is dropped for one rebuild`() {
        val host = HostProcess.start(HostProcess.SETTINGS)
        val adapter = ManageApplications().apply { open() }.adapter
        ManageApplications.ApplicationsAdapter.`6`(adapter, SwitchCompat(activity))
            .onClick(AlertDialog.Builder(activity).create(), 52)
        // The log line shows three rebuild requests reaching the module, yet the adapter records
        // only one rebuild.
        assertEquals(1, adapter.rebuilds.size)
        assertTrue(host.log.contains("STOCK_APPS_FILTER stock rebuild requests=3 executed=1"))

        val installed = ApplicationsState.FILTER_INSTALLED_APP_BY_USER
        val second = ApplicationsState.AppFilter { true }
        val composite = ApplicationsState.`30`(1, installed, second)
        adapter.setFilters(AppFilterRegistry.getInstance().get(31), composite)
        // Clears any rebuild left from setFilters, so single() below sees only the explicit
        // rebuild.
        adapter.rebuilds.clear()
        adapter.rebuild()
        // The rebuild applies second alone, so the repeated installed-by-user filter is dropped
        // for this rebuild. compositeFilter still holds the object that was passed in.
        assertSame(second, adapter.rebuilds.single())
        assertSame(composite, adapter.compositeFilter)
        assertTrue(host.log.contains("STOCK_APPS_FILTER removed repeated installer predicate"))
    }

    @Test
    @Config(shadows = [SlowStorageStats::class])
    fun `sorting by size runs the module's scan with partial rows, and close gives the size request back`() {
        val host = HostProcess.start(HostProcess.SETTINGS, sdk = 37)
        val state = ApplicationsState.getInstance(host.application)
        val stats = shadowOf(activity.getSystemService(StorageStatsManager::class.java))
        // Both apps share uid 10_001 and the default volume, so each gets one stats record in the
        // loop below.
        val entries = listOf("com.example.a", "com.example.b").map { name ->
            ApplicationsState.AppEntry(
                ApplicationInfo().apply {
                    packageName = name
                    uid = 10_001
                    storageUuid = StorageManager.UUID_DEFAULT
                },
                name,
            ).also(state::add)
        }
        for (entry in entries) {
            stats.addStorageStats(
                StorageManager.UUID_DEFAULT,
                entry.info.packageName,
                UserHandle.getUserHandleForUid(10_001),
                StorageStats().apply {
                    // With these numbers the expected size, 2_700, is code 1_000 plus data 2_000
                    // less cache 300.
                    codeBytes = 1_000
                    dataBytes = 2_000
                    cacheBytes = 300
                },
            )
        }
        val list = ManageApplications()
        val root = list.open()
        val adapter = list.adapter
        val content = root.first<RecyclerView>()
        // Before the size sort the session does not ask ApplicationsState for sizes; the last
        // assertion expects this flag back after retire.
        assertEquals(0, adapter.session.mFlags and ApplicationsState.FLAG_SESSION_REQUEST_SIZES)
        list.onResume()

        // The scan is slow: the loading view takes over, and pausing gives the list back.
        list.onOptionsItemSelected(RoboMenuItem(com.android.settings.R.id.sort_order_size))
        // 200 ms lets the blocked scan bring up its loading view, which hides the list content.
        host.pass(Duration.ofMillis(200))
        assertEquals(View.GONE, content.visibility)
        adapter.pause()
        assertEquals(View.VISIBLE, content.visibility)

        // The paused scan gives up its query; the next one shows rows as their sizes come in.
        list.onResume()
        // Two permits let the scan get far enough for the partial-size label to show; the third
        // lets every row reach its full size and the label go away.
        SlowStorageStats.permits.release(2)
        // The label is read through the module's package context, since R.string here is the
        // module's resource.
        val partial = host.application.createPackageContext(HostProcess.MODULE, 0).getString(R.string.stock_size_partial)
        host.await { root.shows(partial) }
        SlowStorageStats.permits.release(1)
        host.await { entries.all { it.size == 2_700L } && !root.shows(partial) }
        assertEquals(entries, adapter.shown)
        // ApplicationsState loaded no sizes itself; the rows got theirs from the module's scan.
        assertEquals(0, state.sizeLoads)

        // Retiring the hook scope is what must hand the size request flag back to the session.
        assertTrue(SystemUiHookScopes.tryRetire {})
        assertEquals(
            ApplicationsState.FLAG_SESSION_REQUEST_SIZES,
            adapter.session.mFlags and ApplicationsState.FLAG_SESSION_REQUEST_SIZES,
        )
    }
}
