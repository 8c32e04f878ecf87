// Stand-in for Samsung Settings' camera cutout app list: its loader ($3) builds the rows off the main
// thread, and onPostExecute loads them again on the main thread and shows them. loadAppsList and
// onPostExecute run through the Xposed stand-in.
package com.samsung.android.settings.display

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.picker.model.AppData
import androidx.picker.model.AppInfoData
import hosts.hooked

class CameraCutoutFragment(private val apps: List<String>) : Fragment() {
    private var mPackageListTemp: List<AppInfoData>? = null
    var shown: List<AppInfoData>? = null

    val packages: List<AppInfoData>? get() = mPackageListTemp

    fun load() = `3`(this).apply {
        Thread {
            val rows = doInBackground()
            Handler(Looper.getMainLooper()).post { onPostExecute(rows) }
        }.start()
    }

    class `3`(@JvmField val `this$0`: CameraCutoutFragment) {
        fun doInBackground(): List<AppInfoData> = loadAppsList().also { `this$0`.mPackageListTemp = it }

        fun loadAppsList(): List<AppInfoData> =
            @Suppress("UNCHECKED_CAST")
            (hooked(`3`::class.java, "loadAppsList", this) {
                `this$0`.apps.mapTo(ArrayList()) { AppData.ListAppDataBuilder(AppInfoData(it)).build() }
            } as List<AppInfoData>)

        fun onPostExecute(result: Any?) {
            hooked(`3`::class.java, "onPostExecute", this, result) {
                `this$0`.mPackageListTemp = loadAppsList()
                `this$0`.shown = `this$0`.mPackageListTemp
            }
        }
    }
}
