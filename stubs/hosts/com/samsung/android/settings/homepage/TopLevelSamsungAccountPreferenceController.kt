// Stand-in for Samsung Settings' account entry at the top of the home page: on start it asks for
// suggestions, and it fills its preference from the account profile (a slow query, recorded per
// thread here). Hooked methods run through the Xposed stand-in.
package com.samsung.android.settings.homepage

import android.accounts.AccountManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.preference.Preference
import com.android.settingslib.core.AbstractPreferenceController
import com.samsung.android.settings.mde.MDEServiceBindingManager
import hosts.hooked
import java.util.concurrent.CopyOnWriteArrayList

class TopLevelSamsungAccountPreferenceController(context: Context, key: String) :
    AbstractPreferenceController(context) {
    private val mMDEServiceBindingManager = MDEServiceBindingManager(context)
    private var mPreference: Preference? = null
    private var mIcon: Drawable? = null
    private var mTitle: String? = null
    private var mSummary: String? = null
    private val suggestions = MDEServiceBindingManager.Callback {}

    val manager: MDEServiceBindingManager get() = mMDEServiceBindingManager

    fun onStart() {
        hooked(TopLevelSamsungAccountPreferenceController::class.java, "onStart", this) {
            mMDEServiceBindingManager.register(suggestions)
        }
    }

    fun onStop() {
        hooked(TopLevelSamsungAccountPreferenceController::class.java, "onStop", this) {
            mMDEServiceBindingManager.unregister(suggestions)
        }
    }

    fun updateState(preference: Preference) {
        mPreference = preference
        updatePreference()
    }

    fun updatePreference() {
        hooked(TopLevelSamsungAccountPreferenceController::class.java, "updatePreference", this) {
            if (samsungAccountExists(mContext)) {
                getSamsungAccountProfile(mContext)
                mPreference?.setTitle(mTitle)
                mPreference?.setSummary(mSummary)
            } else {
                mPreference?.setTitle("Samsung account")
            }
        }
    }

    fun samsungAccountExists(context: Context): Boolean =
        hooked(TopLevelSamsungAccountPreferenceController::class.java, "samsungAccountExists", this, context) { args ->
            AccountManager.get(args[0] as Context).getAccountsByType(ACCOUNT_TYPE).isNotEmpty()
        } as Boolean

    fun getSamsungAccountProfile(context: Context) {
        hooked(TopLevelSamsungAccountPreferenceController::class.java, "getSamsungAccountProfile", this, context) { args ->
            profileQueries += Thread.currentThread().name
            mTitle = AccountManager.get(args[0] as Context).getAccountsByType(ACCOUNT_TYPE).first().name
            mSummary = "Samsung account"
            mIcon = ColorDrawable()
        }
    }

    fun `lambda$getProfileDataObserver$1`() = updatePreference()

    companion object {
        const val ACCOUNT_TYPE = "com.osp.app.signin"

        /** The thread of each stock profile query. */
        val profileQueries = CopyOnWriteArrayList<String>()

        @JvmStatic
        fun `-$$Nest$mupdatePreference`(controller: TopLevelSamsungAccountPreferenceController) = controller.updatePreference()
    }
}
