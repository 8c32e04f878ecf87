/*
 * Runs the module's own screen, MainActivity, through its waiting and ready states, the animation
 * switch and the Settings shortcuts. The status reads waiting until Settings, calling
 * ConfigProvider as uid 1000, reports an active version. The screen reads the status again on
 * resume. The setup note depends on the SDK: on the default SDK it names only the Settings scope,
 * and on SDK 37 it uses the general note.
 */
package net.renvezo.galaxysettingstools

import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ModuleScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() = ShadowBinder.reset()

    @Test
    fun `screen waits, turns ready once Settings reports, saves the switch and opens Settings pages`() {
        Settings.Global.putInt(app.contentResolver, "boot_count", 4)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val status = activity.findViewById<TextView>(R.id.host_status)
        assertEquals(app.getString(R.string.status_waiting), status.text.toString())
        assertEquals(
            app.getString(R.string.module_note_settings_only, app.getString(R.string.scope_settings)),
            activity.findViewById<TextView>(R.id.host_setup).text.toString(),
        )

        // Settings (uid 1000) reports that it runs the module.
        shadowOf(ShadowContentResolver.getProvider(ConfigProvider.URI)).setCallingPackage("com.android.settings")
        ShadowBinder.setCallingUid(1000)
        app.contentResolver.call(ConfigProvider.URI, "ready", null, Bundle().apply { putInt("active_version", 69) })
        ShadowBinder.reset()
        // Status is reread on resume, so pausing and resuming picks up the report.
        controller.pause().resume()
        assertEquals(app.getString(R.string.status_ready), status.text.toString())

        val editor = activity.findViewById<Switch>(R.id.animation_editor)
        // The switch starts on because nothing is saved yet; clicking it saves off and sends a
        // change notification for the provider URI.
        assertTrue(editor.isChecked)
        editor.performClick()
        assertFalse(ConfigProvider.animationEnabled(app))
        assertTrue(shadowOf(app.contentResolver).notifiedUris.any { it.uri == ConfigProvider.URI })

        activity.findViewById<Button>(R.id.open_developer_options).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.findViewById<Button>(R.id.open_sound).performClick()
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // On Android 17 all three scopes attach.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
        assertEquals(
            app.getString(R.string.module_note, app.getString(R.string.scope_settings)),
            Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<TextView>(R.id.host_setup).text.toString(),
        )
    }
}
