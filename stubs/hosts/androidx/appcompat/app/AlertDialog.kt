// Stand-in for AppCompat's AlertDialog builder; setView runs through the Xposed stand-in.
package androidx.appcompat.app

import android.app.Dialog
import android.content.Context
import android.view.View
import hosts.hooked

class AlertDialog {
    class Builder(private val context: Context) {
        private var view: View? = null

        fun setView(content: View): Builder =
            hooked(Builder::class.java, "setView", this, content) { args -> also { view = args[0] as View } } as Builder

        fun show(): Dialog = android.app.AlertDialog.Builder(context).setView(view).show()
    }
}
