/*
 * Robolectric tests of a Settings host started through HostProcess for SDK 37, with a
 * SettingsActivity built on top of it. The first test follows the Samsung account tile in order.
 * Its controller binds a service on start. A policy is then served from a loaded list without a
 * fresh read. Finally, the account title fills in only after a query that runs off the test
 * thread. The second test runs the category update task on its own thread with ConcurrentQueries
 * shadowing the queries, and records which threads made provider queries.
 */
package net.renvezo.galaxysettingstools

import android.accounts.Account
import android.accounts.AccountManager
import androidx.preference.Preference
import com.android.settings.SettingsActivity
import com.android.settings.core.CategoryMixin
import com.samsung.android.settings.goodsettings.policy.PolicyInfo
import com.samsung.android.settings.goodsettings.policy.PolicyManager
import com.samsung.android.settings.homepage.TopLevelSamsungAccountPreferenceController
import hosts.HostProcess
import java.util.Locale
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SettingsStartupTest {
    /**
     * Lazy, so the host starts only when a test first touches it.
     */
    private val host by lazy { HostProcess.start(HostProcess.SETTINGS, sdk = 37) }
    /**
     * The host.let forces the host to start before the activity is built, even though its value
     * goes unused.
     */
    private val activity by lazy { host.let { Robolectric.buildActivity(SettingsActivity::class.java).setup().get() } }

    @Test
    fun `the home policy comes from the saved list and the account profile is queried off the main thread`() {
        // The suggestions deferral looks ContextImpl up in the boot class loader, which holds no
        // Android classes under Robolectric: it stays off and Settings binds at once, as it would.
        val controller = TopLevelSamsungAccountPreferenceController(activity, "top_level_samsung_account")
        controller.onStart()
        // Binding during onStart is shown by the controller's connection being among the
        // application's bound service connections.
        assertTrue(shadowOf(host.application).boundServiceConnections.contains(controller.manager.connection))
        assertTrue(host.log.contains("STOCK_SETTINGS_SUGGESTIONS_UNAVAILABLE ClassNotFoundException"))

        val policies = PolicyManager()
        val saved = PolicyInfo("home_configuration_top_level_preferences")
        policies.load(listOf(saved), Locale.getDefault().language)
        assertSame(saved, policies.getPolicy(activity, "home_configuration_top_level_preferences"))
        // Zero reads means the policy came from the loaded list and not from a separate read.
        assertEquals(0, policies.reads)

        // Adds an account of the controller's own type, so the profile lookup has something to
        // find.
        shadowOf(AccountManager.get(activity)).addAccount(Account("me@example.com", TopLevelSamsungAccountPreferenceController.ACCOUNT_TYPE))
        // The list lives in the companion and is shared, so it is cleared here and only this
        // update's queries are counted.
        val queries = TopLevelSamsungAccountPreferenceController.profileQueries.apply { clear() }
        val preference = Preference(activity)
        controller.updateState(preference)
        // A null title right after updateState shows the lookup has not run synchronously on this
        // thread.
        assertEquals(null, preference.getTitle())
        host.await { preference.getTitle() == "me@example.com" }
        assertEquals(1, queries.size)
        // The one recorded thread name differs from the test thread's name, so the query ran
        // elsewhere.
        assertFalse(queries.single() == Thread.currentThread().name)
    }

    @Test
    @Config(shadows = [ConcurrentQueries::class])
    fun `the initial category scan starts the provider query beside the activity query`() {
        ConcurrentQueries.providerThreads.clear()
        // A new one-count latch for each run, since a CountDownLatch cannot be reset once it
        // reaches zero.
        ConcurrentQueries.providerStarted = CountDownLatch(1)
        val task = CategoryMixin.SecCategoriesUpdateTask(activity)
        val scan = Thread { task.doInBackground(arrayOf(false)) }
        scan.start()
        // Joining before the assertion makes sure the scan, and all it recorded, has finished.
        scan.join()
        assertEquals(listOf("SettingsProviderQuery"), ConcurrentQueries.providerThreads)
    }
}
