/*
 * Robolectric test of the animation scale editor inside the Settings host that HostProcess starts.
 * A window animation preference at 1.5 opens the module's dialog instead of the stock one. Saving
 * 0.75 updates the scale and the summary, while an out-of-range entry keeps the dialog open with
 * the invalid note. Turning the editor off closes the open dialog and brings back the stock dialog
 * and summary.
 */
package net.renvezo.galaxysettingstools

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import androidx.preference.DialogPreference
import androidx.preference.PreferenceScreen
import com.android.settings.SubSettings
import com.android.settings.development.WindowAnimationScalePreferenceController
import hosts.AnimationScales
import hosts.HostProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AnimationEditorTest {
    @Test
    fun `the editor replaces the stock dialog, saves through the controller and steps aside when off`() {
        val host = HostProcess.start(HostProcess.SETTINGS)
        val activity = Robolectric.buildActivity(SubSettings::class.java).setup().get()
        val scales = AnimationScales(1.5f, 1f, 1f)
        val controller = WindowAnimationScalePreferenceController(scales)
        val preference = DialogPreference(activity).apply {
            setKey(controller.key)
            setTitle("Window animation scale")
        }
        controller.displayPreference(PreferenceScreen(activity).apply { addPreference(preference) })
        controller.`updateAnimationScaleValue$2`()
        // While the editor is on, the summary uses the "×" form. Once it is off, the summary reads
        // "Animation scale 0.75x".
        assertEquals("1.5×", preference.getSummary())

        preference.performClick()
        // stockDialog stays null because the click showed the module's AlertDialog instead.
        assertNull(preference.stockDialog)
        var dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.window!!.decorView.first<EditText>().setText("0.75")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(0.75f, scales.scales[0])
        assertEquals("0.75×", preference.getSummary())
        assertFalse(dialog.isShowing)

        preference.performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // 12 is above the 0..10 range, so save is refused and the scale stays 0.75.
        dialog.window!!.decorView.first<EditText>().setText("12")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.window!!.decorView.shows(activity.getString(R.string.animation_scale_invalid)))
        assertEquals(0.75f, scales.scales[0])

        ConfigProvider.saveAnimation(host.application, false)
        // The switch to off takes effect asynchronously, so the test waits for the dialog to
        // close.
        host.await { !dialog.isShowing }
        assertEquals("Animation scale 0.75x", preference.getSummary())
        preference.performClick()
        assertNotNull(preference.stockDialog)
    }
}
