// Stand-in for settingslib's AbstractPreferenceController: the context a controller works in.
package com.android.settingslib.core

import android.content.Context

abstract class AbstractPreferenceController(@JvmField protected val mContext: Context)
