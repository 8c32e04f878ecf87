/*
 * Robolectric test, on SDK 37, of the per-app playback entry the module adds to Sound settings. It
 * checks where the entry sits among the sound preferences, and that clicking it starts SubSettings
 * with the profile-selecting apps list and the entry key as a boolean extra. It then checks that
 * the list restores filter and sort from saved preferences, shows only search and filter menu
 * items, and shows each app as a switch. It ends by retiring the hook scopes and checking that the
 * entry is gone.
 */
package net.renvezo.galaxysettingstools

import android.content.Context
import android.content.pm.ApplicationInfo
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.android.settings.SettingsActivity
import com.android.settings.SubSettings
import com.android.settings.applications.manageapplications.ManageApplications
import com.android.settings.dashboard.profileselector.ProfileSelectManageApplications
import com.android.settingslib.applications.ApplicationsState
import com.google.android.material.appbar.AppBarLayout
import com.samsung.android.settings.asbase.audio.SoundSettings
import hosts.HostProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class AppPlaybackTest {
    @Test
    fun `the playback entry opens the apps list as per-app playback switches`() {
        val host = HostProcess.start(HostProcess.SETTINGS, sdk = 37)
        val strings = host.application.createPackageContext(HostProcess.MODULE, 0)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val sound = SoundSettings().apply { attach(settings) }
        sound.onResume()
        // Resumed twice. The key list below expects the entry only once, so a repeated resume must
        // not add it again.
        sound.onResume()
        val screen = sound.getPreferenceScreen()
        val entry = screen.findPreference(KEY)!!
        assertEquals(listOf("sound_effect", "multi_sound", KEY, "vibration"), screen.preferences.map { it.getKey() })
        assertEquals(6, entry.getOrder())

        entry.performClick()
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals("com.android.settings.SubSettings", intent.component!!.className)
        assertTrue(intent.getBooleanExtra(KEY, false))
        assertEquals(
            "com.android.settings.dashboard.profileselector.ProfileSelectManageApplications",
            intent.getStringExtra(":settings:show_fragment"),
        )

        // The saved filter DISABLED and sort LAST_USED are expected back as filterType 7 and
        // sortOrder 2 below.
        host.application.getSharedPreferences("net.renvezo.oneuihometweaks.audio_list", Context.MODE_PRIVATE).edit()
            .putString("filter", "DISABLED").putString("sort", "LAST_USED").commit()
        val page = Robolectric.buildActivity(SubSettings::class.java, intent).setup().get()
        assertFalse(page.isFinishing)
        val profiles = ProfileSelectManageApplications().apply { attach(page) }
        page.findViewById<ViewGroup>(android.R.id.content).addView(profiles.onCreateView(LayoutInflater.from(page), null, null))
        // Waits until the app bar reports expanded before reading the profile tabs.
        host.await { page.findViewById<AppBarLayout>(com.android.settings.R.id.app_bar).expanded }
        val tabs = profiles.getFragments()
        // Two tabs, for profiles 1 and 2; only the first tab is exercised.
        assertEquals(listOf(1, 2), tabs.map { it.getArguments()!!.getInt("profile") })
        val list = tabs[0] as ManageApplications
        list.onCreate(null)
        list.onCreateView(LayoutInflater.from(page), null, null)
        assertEquals(7, list.filterType)
        assertEquals(2, list.sortOrder)
        val menu = RoboMenu(page)
        list.onCreateOptionsMenu(menu)
        assertEquals(
            listOf(com.android.settings.R.id.search_app_list_menu, com.android.settings.R.id.filter_menu),
            (0 until menu.size()).map(menu::getItem).filter { it.isVisible }.map { it.itemId },
        )

        val adapter = list.adapter
        // The adapter ignores the request to show hidden preferences, so unvisiblePrefs stays
        // false.
        adapter.setUnvisiblePrefs(true)
        assertFalse(adapter.unvisiblePrefs)
        val holder = adapter.onCreateViewHolder(FrameLayout(page), 0)
        page.findViewById<ViewGroup>(android.R.id.content).addView(holder.itemView)
        val app = ApplicationsState.AppEntry(ApplicationInfo().apply { packageName = "com.example.player"; uid = 10_050 }, "Player")
        adapter.updateSwitch(holder, app)
        assertEquals("Player", holder.mSwitch.contentDescription)
        // The switch starts in the loading state while the op is read.
        assertEquals(strings.getString(R.string.app_playback_loading), holder.mSwitch.stateDescription)
        // Reading the op needs an API 36 member that Android 15 lacks: the read fails here.
        host.await { holder.mSwitch.stateDescription == strings.getString(R.string.app_playback_failed) }
        // After the failed read, the switch stays disabled, and tapping the row opens no details
        // page.
        assertFalse(holder.mSwitch.isEnabled)
        holder.itemView.performClick()
        assertEquals(0, list.detailsOpened)

        // Retiring the hook scopes must succeed and remove the entry from the already built
        // screen.
        assertTrue(SystemUiHookScopes.tryRetire {})
        assertNull(screen.findPreference(KEY))
    }

    private companion object {
        const val KEY = "oneui_mods_app_playback"
    }
}
