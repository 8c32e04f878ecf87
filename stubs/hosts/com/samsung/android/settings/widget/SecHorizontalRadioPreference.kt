// Stand-in for Samsung Settings' horizontal radio preference (the light and dark choices): a click on
// an option ($$ExternalSyntheticLambda2) takes its value and tells the controller when the value
// changed. onClick runs through the Xposed stand-in.
package com.samsung.android.settings.widget

import android.content.Context
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.preference.Preference
import com.samsung.android.settings.display.controller.SecDarkModePreferenceController
import hosts.hooked

class SecHorizontalRadioPreference(
    context: Context,
    controller: SecDarkModePreferenceController,
) : Preference(context) {
    private val mViewBoundListener = SecDarkModePreferenceController.`$ExternalSyntheticLambda0`(controller)
    private val mCurrentValue = MutableLiveData<String>().apply { setValue(controller.getSelectedValue()) }

    fun option(value: String): View.OnClickListener = `$ExternalSyntheticLambda2`(this, value)

    private fun select(value: String) {
        if (mCurrentValue.getValue() == value) return
        mCurrentValue.setValue(value)
        mViewBoundListener.`f$0`.onChoice(value)
    }

    class `$ExternalSyntheticLambda2`(
        @JvmField val `f$0`: SecHorizontalRadioPreference,
        @JvmField val `f$1`: String,
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            hooked(`$ExternalSyntheticLambda2`::class.java, "onClick", this, view) { `f$0`.select(`f$1`) }
        }
    }
}
