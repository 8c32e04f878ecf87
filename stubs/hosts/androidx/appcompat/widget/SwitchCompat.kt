// Stand-in for AppCompat's SwitchCompat: a platform switch here.
package androidx.appcompat.widget

import android.content.Context
import android.widget.Switch

class SwitchCompat(context: Context) : Switch(context)
