/*
 * Records each night mode request together with its calling thread.
 */
package net.renvezo.galaxysettingstools

import android.app.UiModeManager
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUIModeManager

/** Robolectric's UiModeManager, recording each setNightMode as "mode@thread". */
@Implements(UiModeManager::class)
class RecordingUiModeManager : ShadowUIModeManager() {
    @Implementation
    override fun setNightMode(mode: Int) {
        // For example, MODE_NIGHT_YES set on SettingsNightMode records 2@SettingsNightMode.
        calls += "$mode@${Thread.currentThread().name}"
        super.setNightMode(mode)
    }

    companion object {
        /**
         * Copy-on-write because a worker thread adds while the test thread reads.
         */
        val calls = CopyOnWriteArrayList<String>()
    }
}
