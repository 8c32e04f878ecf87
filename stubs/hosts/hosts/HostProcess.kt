// Stand-in for a host process on a Samsung device under Robolectric: Settings, SystemUI or the One
// UI launcher, each under its own package and process name, with the module installed beside it.
// The Xposed stand-in loads the module when the process starts, as the framework does, and the
// host's Application.onCreate follows.
package hosts

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.os.Build
import android.os.Looper
import io.github.libxposed.api.XposedFramework
import java.time.Duration
import net.renvezo.galaxysettingstools.ConfigProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedLooper
import org.robolectric.shadows.ShadowPausedMessageQueue
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers

class HostProcess private constructor(
    val packageName: String,
    val application: Application,
    val framework: XposedFramework,
    private val pid: Int,
) {
    val log: List<String> get() = framework.log()

    /** Runs the main looper task by task until [done] holds, letting background threads work, for up to 5 s. */
    fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        val looper = Shadow.extract<ShadowPausedLooper>(Looper.getMainLooper())
        while (!done()) {
            if (!looper.isIdle) {
                looper.runOneTask()
                continue
            }
            check(System.currentTimeMillis() < until) { "Timed out" }
            Thread.sleep(5)
        }
    }

    /** Lets [time] pass on the main looper's clock, running what comes due. */
    fun pass(time: Duration) = ShadowLooper.idleMainLooper(time.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)

    /** The process dies of a crash: its queued work goes, and the system records the exit. */
    fun crash() {
        Shadow.extract<ShadowPausedMessageQueue>(Looper.getMainLooper().queue).reset()
        shadowOf(application.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(packageName)
                .setPid(pid)
                .setReason(ApplicationExitInfo.REASON_CRASH)
                .setTimestamp(System.currentTimeMillis())
                .build(),
        )
    }

    /** The host process's context: the module's Robolectric context under the host's package name. */
    private class HostContext(base: Context, private val host: String) : ContextWrapper(base) {
        override fun getPackageName() = host

        override fun getOpPackageName() = host

        private val resources = HostResources(base.resources, host)

        override fun getResources(): Resources = resources

        override fun getApplicationInfo(): ApplicationInfo =
            ApplicationInfo(super.getApplicationInfo()).apply {
                packageName = host
                processName = host
            }
    }

    /** The module's resources, plus the ids of the host's own APK (its stand-in R class). */
    private class HostResources(base: Resources, private val host: String) : Resources(base.classLoader) {
        init {
            impl = base.impl
        }

        override fun getIdentifier(name: String, defType: String?, defPackage: String?): Int =
            if (defPackage == host && defType == "id") {
                runCatching { Class.forName("$host.R\$id").getField(name).getInt(null) }.getOrDefault(0)
            } else {
                super.getIdentifier(name, defType, defPackage)
            }
    }

    companion object {
        const val SETTINGS = "com.android.settings"
        const val SYSTEM_UI = "com.android.systemui"
        const val LAUNCHER = "com.sec.android.app.launcher"
        const val MODULE = "net.renvezo.galaxysettingstools"

        private val HOST_PERMISSIONS = arrayOf(
            "android.permission.MANAGE_APP_OPS_MODES",
            "android.permission.WRITE_SECURE_SETTINGS",
        )

        private val applications = mapOf(
            SETTINGS to "com.android.settings.SettingsApplication",
            SYSTEM_UI to "com.android.systemui.application.impl.SystemUIApplicationImpl",
            LAUNCHER to "com.sec.android.app.launcher.LauncherApplication",
        )

        /**
         * Starts [packageName]'s process: SDK 35 for Settings unless asked, 37 for the others (they
         * only exist to the module there); Settings runs as the system uid 1000.
         */
        fun start(
            packageName: String,
            sdk: Int = if (packageName == SETTINGS) 35 else 37,
            manufacturer: String = "samsung",
            versionCode: Long = 37L,
            pid: Int = 4_000,
        ): HostProcess {
            ShadowBuild.setManufacturer(manufacturer)
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            val current = RuntimeEnvironment.getApplication()
            val module = (current.baseContext as? HostContext)?.baseContext ?: current.baseContext
            if (packageName == SETTINGS) ShadowProcess.setUid(1_000)
            ShadowProcess.setPid(pid)
            ShadowApplication.setProcessName(packageName)
            shadowOf(module.packageManager).installPackage(
                PackageInfo().apply {
                    this.packageName = packageName
                    longVersionCode = versionCode
                    applicationInfo = ApplicationInfo().apply {
                        this.packageName = packageName
                        processName = packageName
                    }
                    activities = arrayOf(
                        ActivityInfo().apply {
                            this.packageName = packageName
                            name = "com.android.settings.SubSettings"
                            processName = packageName
                            exported = false
                        },
                    ).takeIf { packageName == SETTINGS }
                },
            )
            // Each stand-in process runs on the module's Robolectric context underneath, so the
            // permissions the host holds are granted there.
            shadowOf(current).grantPermissions(*HOST_PERMISSIONS)
            shadowOf(module.packageManager).getInternalMutablePackageInfo(module.packageName).apply {
                requestedPermissions = HOST_PERMISSIONS
                requestedPermissionsFlags = IntArray(HOST_PERMISSIONS.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            }
            val loader = HostProcess::class.java.classLoader!!
            val application = loader.loadClass(applications.getValue(packageName))
                .getDeclaredConstructor().newInstance() as Application
            shadowOf(application).callAttach(HostContext(module, packageName))
            RuntimeEnvironment.setApplicationSupplier { application }
            RuntimeEnvironment.application = application
            // The module's provider sees this process as its caller.
            application.contentResolver.call(ConfigProvider.URI, "read", null, null)
            shadowOf(ShadowContentResolver.getProvider(ConfigProvider.URI)).setCallingPackage(packageName)
            val framework = XposedFramework(loader)
            framework.load(packageName, packageName, loader)
            application.onCreate()
            shadowOf(Looper.getMainLooper()).idle()
            return HostProcess(packageName, application, framework, pid)
        }
    }
}
