/*
 * Exercises ConfigProvider through the content resolver: its read and ready calls, the migration
 * of the animation switch from an older provider, and which callers are allowed. ShadowBinder and
 * the provider's shadow set the calling uid and package. The caller helper changes them, and reset
 * restores them after each test. The shared preferences file shows what the provider stored.
 */
package net.renvezo.galaxysettingstools

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class ConfigProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    private val preferences = app.getSharedPreferences(ConfigProvider.PREFS, Context.MODE_PRIVATE)

    /** The module's previous provider, as an installed older version of it answers. */
    class OldProvider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf("settings_enabled", "enabled")).apply { addRow(arrayOf(1, 0)) }

        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * Reads once as the default caller, then makes later calls appear to come from packageName
     * running as uid.
     */
    private fun caller(uid: Int, packageName: String) {
        resolver.call(ConfigProvider.URI, "read", null, null)
        shadowOf(ShadowContentResolver.getProvider(ConfigProvider.URI)).setCallingPackage(packageName)
        ShadowBinder.setCallingUid(uid)
    }

    /**
     * Reports active version 69, which the second test expects to be stored only when Settings
     * calls.
     */
    private fun ready() =
        resolver.call(ConfigProvider.URI, "ready", null, Bundle().apply { putInt(ConfigProvider.ACTIVE_VERSION, 69) })

    /**
     * The calling uid set through ShadowBinder is static, so it is cleared here to keep it out of
     * the next test.
     */
    @After
    fun reset() = ShadowBinder.reset()

    @Test
    fun `read answers the saved switch and migrate keeps the old provider's choice for Settings`() {
        // With nothing saved, read reports enabled and not configured.
        var read = resolver.call(ConfigProvider.URI, "read", null, null)!!
        assertTrue(read.getBoolean("enabled"))
        assertFalse(read.getBoolean("configured"))

        Robolectric.buildContentProvider(OldProvider::class.java)
            .create(ProviderInfo().apply { authority = "net.renvezo.oneuihometweaks.config" })
        // The module's own screen sees the old choice but leaves the migration to Settings.
        assertFalse(ConfigProvider.animationEnabled(app))
        assertFalse(preferences.contains(ConfigProvider.ANIMATION))
        // As uid 1_000 with the Settings package, the check now migrates, and read reports
        // configured with the old enabled value of 0.
        caller(1_000, "com.android.settings")
        assertFalse(ConfigProvider.animationEnabled(app))
        read = resolver.call(ConfigProvider.URI, "read", null, null)!!
        assertTrue(read.getBoolean("configured"))
        assertFalse(read.getBoolean("enabled"))

        // A later save overrides the migrated value.
        ConfigProvider.saveAnimation(app, true)
        assertTrue(ConfigProvider.animationEnabled(app))
    }

    @Test
    fun `ready records the version and boot only when Settings calls`() {
        Settings.Global.putInt(resolver, "boot_count", 6)
        // The expected boot value comes from the provider's own bootCount after boot_count is set
        // to 6.
        val boot = ConfigProvider.bootCount(app)
        // From the default caller, ready records nothing.
        ready()
        assertFalse(preferences.contains(ConfigProvider.ACTIVE_VERSION))
        caller(1_000, "com.android.settings")
        ready()
        assertEquals(69, preferences.getInt(ConfigProvider.ACTIVE_VERSION, 0))
        assertEquals(boot, preferences.getInt(ConfigProvider.BOOT, -1))
    }

    @Test
    fun `other apps are refused and writes are refused to everyone`() {
        caller(10_123, "com.example.other")
        assertThrows(SecurityException::class.java) { resolver.call(ConfigProvider.URI, "read", null, null) }
        // Back as the default caller, whose read the first test shows is accepted, each write is
        // still refused.
        ShadowBinder.reset()
        assertThrows(SecurityException::class.java) { resolver.insert(ConfigProvider.URI, ContentValues()) }
        assertThrows(SecurityException::class.java) { resolver.update(ConfigProvider.URI, ContentValues(), null, null) }
        assertThrows(SecurityException::class.java) { resolver.delete(ConfigProvider.URI, null, null) }
    }
}
