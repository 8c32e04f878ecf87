// Stand-in for AndroidX DialogPreference: a click opens the stock list dialog; onClick runs through
// the Xposed stand-in.
package androidx.preference

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import hosts.hooked

open class DialogPreference(context: Context) : Preference(context) {
    /** The stock dialog this preference opened last. */
    var stockDialog: Dialog? = null
        private set

    override fun onClick() {
        hooked(DialogPreference::class.java, "onClick", this) {
            stockDialog = AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(arrayOf("0.5x", "1x", "1.5x", "2x"), null)
                .show()
        }
    }
}
