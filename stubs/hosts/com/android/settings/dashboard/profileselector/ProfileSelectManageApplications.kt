// Stand-in for Settings' profile tabs above the apps list: one apps list per profile, each with the
// profile in its arguments. onCreateView and getFragments run through the Xposed stand-in.
package com.android.settings.dashboard.profileselector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.android.settings.applications.manageapplications.ManageApplications
import hosts.hooked

open class ProfileSelectFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        hooked(ProfileSelectFragment::class.java, "onCreateView", this, inflater, container, savedInstanceState) {
            FrameLayout(getActivity()!!)
        } as View?

    open fun getFragments(): Array<Fragment> = emptyArray()
}

class ProfileSelectManageApplications : ProfileSelectFragment() {
    /** Personal, work and private profile tabs. */
    @Suppress("UNCHECKED_CAST")
    override fun getFragments(): Array<Fragment> =
        hooked(ProfileSelectManageApplications::class.java, "getFragments", this) {
            arrayOf<Fragment>(tab(1), tab(2), tab(4))
        } as Array<Fragment>

    private fun tab(profile: Int) = ManageApplications().also { tab ->
        tab.setArguments(Bundle().apply { putInt("profile", profile) })
        getActivity()?.let(tab::attach)
    }
}
