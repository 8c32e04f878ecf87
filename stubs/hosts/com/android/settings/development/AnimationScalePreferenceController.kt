// Stand-in for Settings' developer-options animation scale controllers: each shows one scale of the
// window manager in its preference's summary and writes a chosen scale back. The update methods
// and onPreferenceChange are declared by each controller, as in Settings; updates run through the
// Xposed stand-in.
package com.android.settings.development

import android.view.IWindowManager
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import hosts.hooked

abstract class AnimationScalePreferenceController(
    private val mWindowManager: IWindowManager,
    private val index: Int,
    val key: String,
) {
    protected var mPreference: Preference? = null

    fun displayPreference(screen: PreferenceScreen) {
        mPreference = screen.findPreference(key)
    }

    protected fun refresh() {
        mPreference?.setSummary("Animation scale ${mWindowManager.getAnimationScale(index)}x")
    }

    protected fun write(value: Any) {
        mWindowManager.setAnimationScale(index, value.toString().toFloat())
    }
}

class WindowAnimationScalePreferenceController(manager: IWindowManager) :
    AnimationScalePreferenceController(manager, 0, "window_animation_scale") {
    fun `updateAnimationScaleValue$2`() {
        hooked(javaClass, "updateAnimationScaleValue\$2", this) { refresh() }
    }

    fun onPreferenceChange(preference: Preference, value: Any): Boolean {
        write(value)
        `updateAnimationScaleValue$2`()
        return true
    }
}

class TransitionAnimationScalePreferenceController(manager: IWindowManager) :
    AnimationScalePreferenceController(manager, 1, "transition_animation_scale") {
    fun `updateAnimationScaleValue$1`() {
        hooked(javaClass, "updateAnimationScaleValue\$1", this) { refresh() }
    }

    fun onPreferenceChange(preference: Preference, value: Any): Boolean {
        write(value)
        `updateAnimationScaleValue$1`()
        return true
    }
}

class AnimatorDurationScalePreferenceController(manager: IWindowManager) :
    AnimationScalePreferenceController(manager, 2, "animator_duration_scale_pref_key") {
    fun updateAnimationScaleValue() {
        hooked(javaClass, "updateAnimationScaleValue", this) { refresh() }
    }

    fun onPreferenceChange(preference: Preference, value: Any): Boolean {
        write(value)
        updateAnimationScaleValue()
        return true
    }
}
