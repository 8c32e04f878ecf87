// Fills a gap of Robolectric, not a host: its ApkAssets leaves the native debug name unset, while
// Android gives an APK's path as its name. Registered for every test in robolectric.properties.
package hosts

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.res.android.CppApkAssets
import org.robolectric.res.android.Registries
import org.robolectric.shadows.ShadowArscApkAssets9

@Implements(className = "android.content.res.ApkAssets", isInAndroidSdk = false)
class ApkAssetsDebugName : ShadowArscApkAssets9() {
    companion object {
        @JvmStatic
        @Implementation
        fun nativeGetDebugName(pointer: Long): String =
            (Registries.NATIVE_APK_ASSETS_REGISTRY.getNativeObject(pointer) as CppApkAssets).GetPath()
    }
}
