// Stand-in for Samsung Settings' Sound settings page: a preference screen with its multi-sound and
// sound-effect entries; onResume runs through the Xposed stand-in.
package com.samsung.android.settings.asbase.audio

import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import hosts.hooked

class SoundSettings : Fragment() {
    private var screen: PreferenceScreen? = null

    fun getPreferenceScreen(): PreferenceScreen = screen ?: PreferenceScreen(getActivity()!!).also { created ->
        screen = created
        for ((key, order) in listOf("sound_effect" to 3, "multi_sound" to 5, "vibration" to 7)) {
            created.addPreference(Preference(getActivity()!!).apply {
                setKey(key)
                setOrder(order)
            })
        }
    }

    override fun onResume() {
        hooked(SoundSettings::class.java, "onResume", this) { getPreferenceScreen() }
    }
}
