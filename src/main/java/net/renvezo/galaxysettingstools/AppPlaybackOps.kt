/*
 * Reads and sets the audio playback app-op for an app. Its public setMode overload and
 * createContextAsUser are looked up by reflection when the object is built. set writes only for
 * the current user or an unlocked managed profile that is not in quiet mode. Before writing, it
 * checks the package resolves to the same uid, skips the write when the mode already matches, and
 * returns the mode read afterwards.
 */
package net.renvezo.galaxysettingstools

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Process
import android.os.UserHandle
import android.os.UserManager

internal class AppPlaybackOps(
    private val context: Context,
) {
    private val manager = requireNotNull(context.getSystemService(AppOpsManager::class.java))
    private val users = requireNotNull(context.getSystemService(UserManager::class.java))
    private val currentUser = Process.myUserHandle()
    /**
     * getMethod throws at construction if the method is absent, so the object cannot be built at
     * all on such a platform.
     */
    private val createContextAsUser = Context::class.java.getMethod(
        "createContextAsUser",
        UserHandle::class.java,
        Int::class.javaPrimitiveType,
    )
    private val setMode = AppOpsManager::class.java.getMethod(
        "setMode",
        String::class.java,
        Int::class.javaPrimitiveType,
        String::class.java,
        Int::class.javaPrimitiveType,
    )

    fun read(info: ApplicationInfo): Int {
        if (Build.VERSION.SDK_INT < 36) {
            throw UnsupportedOperationException("App playback operations require API 36")
        }
        // Returns the raw stored mode without folding it into an effective one, so MODE_DEFAULT
        // and MODE_FOREGROUND reach the caller unchanged.
        return manager.checkOpRawNoThrow(OP, info.uid, info.packageName, null)
    }

    fun set(info: ApplicationInfo, mode: Int): Int {
        require(mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_IGNORED)
        val user = UserHandle.getUserHandleForUid(info.uid)
        // Any other user that is not a profile of this user, is locked or is in quiet mode throws
        // IllegalStateException.
        val targetContext = when {
            user == currentUser -> context
            user !in users.userProfiles ||
                !users.isUserUnlocked(user) ||
                users.isQuietModeEnabled(user) -> error("Check failed.")
            else -> {
                val userContext = createContextAsUser.invoke(context, user, 0) as Context
                check(userContext.getSystemService(UserManager::class.java)?.isManagedProfile == true)
                userContext
            }
        }
        val resolved = targetContext.packageManager.getApplicationInfo(info.packageName, 0)
        // Refuses to write if the package now resolves to a different uid than the one the button
        // was bound with.
        check(resolved.uid == info.uid)
        if (read(resolved) != mode) {
            setMode.invoke(
                manager,
                OP,
                resolved.uid,
                resolved.packageName,
                mode,
            )
        }
        // Reads again after the write, so the caller compares against the stored mode rather than
        // the requested one.
        return read(resolved)
    }

    private companion object {
        const val OP = "android:play_audio"
    }
}
