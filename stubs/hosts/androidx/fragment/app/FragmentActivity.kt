// Stand-in for AndroidX FragmentActivity: a plain activity here.
package androidx.fragment.app

import android.app.Activity

open class FragmentActivity : Activity()
