// Stand-in for the app picker rows Samsung Settings bundles: a row and its list builder.
package androidx.picker.model

open class AppInfoData(val packageName: String)

class AppData {
    class ListAppDataBuilder(private val source: AppInfoData) {
        fun build(): AppInfoData = AppInfoData(source.packageName)
    }
}
