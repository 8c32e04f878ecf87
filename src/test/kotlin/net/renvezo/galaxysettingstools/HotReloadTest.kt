/*
 * Checks the framework's hot reload in Settings. The reload is refused while the window animation
 * dialog is open. Once the dialog is dismissed, the new module instance takes over the live
 * controller and replaces the old interceptor on the update method.
 */
package net.renvezo.galaxysettingstools

import androidx.preference.DialogPreference
import androidx.preference.PreferenceScreen
import com.android.settings.SubSettings
import com.android.settings.development.WindowAnimationScalePreferenceController
import hosts.AnimationScales
import hosts.HostProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HotReloadTest {
    @Test
    fun `a reload hands live controllers to the new instance, whose hooks replace the old ones`() {
        val host = HostProcess.start(HostProcess.SETTINGS)
        val activity = Robolectric.buildActivity(SubSettings::class.java).setup().get()
        val controller = WindowAnimationScalePreferenceController(AnimationScales(2f, 1f, 1f))
        val preference = DialogPreference(activity).apply { setKey(controller.key) }
        controller.displayPreference(PreferenceScreen(activity).apply { addPreference(preference) })
        controller.`updateAnimationScaleValue$2`()
        val update = controller.javaClass.getDeclaredMethod("updateAnimationScaleValue\$2")
        val old = host.framework.modules().single()

        preference.performClick()
        // The open dialog blocks the reload.
        assertFalse(host.framework.hotReload())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // Clearing the summary lets the last check show that the new instance wrote it again.
        preference.setSummary(null)
        assertTrue(host.framework.hotReload())

        assertNotSame(old, host.framework.modules().single())
        assertTrue(host.log.last().startsWith("ONEUI_MODS_HOT_RELOAD package=net.renvezo.galaxysettingstools version=69"))
        // One interceptor, not two: the new hooks replaced the old ones instead of stacking on
        // them.
        assertEquals(1, host.framework.interceptors(update))
        // The new instance bound the handed-over controller again.
        assertEquals("2×", preference.getSummary())
    }
}
