// Stand-in for Settings' apps list filters: each registry slot holds one filter item, its index
// being the filter type.
package com.android.settings.applications.manageapplications

import com.android.settingslib.applications.ApplicationsState

class AppFilterItem(@JvmField val mFilter: ApplicationsState.AppFilter, @JvmField val mFilterType: Int)

class AppFilterRegistry private constructor() {
    private val mFilters = Array(32) { type ->
        AppFilterItem(if (type == 31) ApplicationsState.FILTER_INSTALLED_APP_BY_USER else ApplicationsState.AppFilter { true }, type)
    }

    fun get(type: Int): AppFilterItem = mFilters[type]

    companion object {
        private val instance = AppFilterRegistry()

        @JvmStatic
        fun getInstance(): AppFilterRegistry = instance
    }
}
