/*
 * Hooks the camera cutout fragment's app-list worker so that a loadAppsList call made during
 * onPostExecute refills the fragment's existing list in place instead of producing new contents.
 * While onPostExecute runs on the main thread with the exact list the fragment already holds in
 * mPackageListTemp, it publishes that worker and list in two captured locals. Afterwards it
 * restores the earlier values. loadAppsList only uses them when the same worker calls it on the
 * main thread; otherwise both hooks just proceed. Any lookup or check failure is logged and
 * returned as a failed Result.
 */
package net.renvezo.galaxysettingstools

import android.os.Looper
import android.os.SystemClock

internal object StockCameraCutoutHooks {
    fun install(loader: ClassLoader): Result<Any?> = runCatching {
        SettingsFeatureContracts.cameraCutout(loader)
        val fragment = loader.loadClass("com.samsung.android.settings.display.CameraCutoutFragment")
        val worker = loader.loadClass("${fragment.name}$3")
        val landingField = fragment.getDeclaredField("mPackageListTemp").apply { isAccessible = true }
        val outerField = worker.getDeclaredField("this$0").apply { isAccessible = true }
        val loadAppsList = worker.getDeclaredMethod("loadAppsList")
        val onPostExecute = worker.getDeclaredMethod("onPostExecute", Any::class.java)
        val appInfoData = loader.loadClass("androidx.picker.model.AppInfoData")
        val builderClass = loader.loadClass("androidx.picker.model.AppData\$ListAppDataBuilder")
        val builderConstructor = builderClass.getConstructor(appInfoData)
        // single throws when no match or more than one match exists, so install fails before any
        // hook is placed.
        val buildAppData = builderClass.declaredMethods.single {
            it.name == "build" && it.parameterCount == 0 && it.returnType == appInfoData
        }
        check(List::class.java.isAssignableFrom(loadAppsList.returnType))

        // Set only while the matching onPostExecute runs, so loadAppsList can rebuild its rows in place.
        var stableWorker: Any? = null
        var stableRows: List<*>? = null
        loadAppsList.aroundMethod listReuse@{ chain ->
            if (Looper.myLooper() != Looper.getMainLooper() || stableWorker !== chain.thisObject) {
                return@listReuse chain.proceed()
            }
            val rows = stableRows ?: return@listReuse chain.proceed()
            val start = SystemClock.uptimeMillis()
            val copied = runCatching {
                // Each row is wrapped in a new builder and rebuilt. If any row fails, the whole
                // copy becomes null and the original method runs with the list untouched.
                rows.map { buildAppData(builderConstructor.newInstance(it)) }
            }.getOrNull() ?: return@listReuse chain.proceed()
            @Suppress("UNCHECKED_CAST") val target = rows as MutableList<Any>
            // Clearing and refilling keeps the list's identity, so the reference held in
            // mPackageListTemp sees the rebuilt rows. For example, 40 rows are copied into 40 new
            // objects, and the same list object is returned.
            target.clear()
            target.addAll(copied)
            HookEntry.log(
                "CUTOUT_LIST_REUSE rows=${rows.size} copyMs=${SystemClock.uptimeMillis() - start}",
            )
            rows
        }
        onPostExecute.aroundMethod postExecuteScope@{ chain ->
            if (Looper.myLooper() != Looper.getMainLooper()) {
                return@postExecuteScope chain.proceed()
            }
            val rows = chain.args[0] as? ArrayList<*> ?: return@postExecuteScope chain.proceed()
            val owner = outerField.get(chain.thisObject) ?: return@postExecuteScope chain.proceed()
            // Only the list object the fragment is holding qualifies. An equal but distinct list
            // falls through to the plain call.
            if (landingField.get(owner) !== rows) return@postExecuteScope chain.proceed()
            val previousWorker = stableWorker
            val previousRows = stableRows
            stableWorker = chain.thisObject
            stableRows = rows
            try {
                chain.proceed()
            } finally {
                stableWorker = previousWorker
                stableRows = previousRows
            }
        }
        onPostExecute.deoptimize()
    }.onFailure { HookEntry.log("CUTOUT_LIST_HOOK ${it.javaClass.simpleName}: ${it.message}") }
}
