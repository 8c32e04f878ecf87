// Stand-in for Samsung Settings' policy manager: getPolicy reads a policy from its store (counted
// here) and keeps the list it last loaded; getPolicy runs through the Xposed stand-in.
package com.samsung.android.settings.goodsettings.policy

import android.content.Context
import android.os.SystemClock
import hosts.hooked

class PolicyInfo(private val mKey: String)

class PolicyManager {
    private val mPolicies = ArrayList<PolicyInfo>()
    private var mPolicyLocale: String? = null
    private var mLastUpdated = 0L
    var reads = 0

    fun load(policies: List<PolicyInfo>, locale: String) {
        mPolicies.clear()
        mPolicies.addAll(policies)
        mPolicyLocale = locale
        mLastUpdated = SystemClock.uptimeMillis()
    }

    fun getPolicy(context: Context, key: String): PolicyInfo? =
        hooked(PolicyManager::class.java, "getPolicy", this, context, key) { args ->
            reads++
            PolicyInfo(args[1] as String)
        } as PolicyInfo?
}
