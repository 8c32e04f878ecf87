package net.renvezo.galaxysettingstools

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

/** The module's own screen: whether Settings runs it, how to set it up, and the editor switch. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // All three scopes attach only on SDK 37; elsewhere only Settings does.
        findViewById<TextView>(R.id.host_setup).text = getString(
            if (Build.VERSION.SDK_INT == 37) R.string.module_note else R.string.module_note_settings_only,
            getString(R.string.scope_settings),
        )
        findViewById<Switch>(R.id.animation_editor).apply {
            isChecked = ConfigProvider.animationEnabled(this@MainActivity)
            setOnCheckedChangeListener { _, checked -> ConfigProvider.saveAnimation(this@MainActivity, checked) }
        }
        findViewById<Button>(R.id.open_developer_options).setOnClickListener {
            startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
        }
        findViewById<Button>(R.id.open_sound).setOnClickListener {
            startActivity(Intent(Settings.ACTION_SOUND_SETTINGS))
        }
    }

    override fun onResume() {
        super.onResume()
        // Settings' ready call records the module version and the boot it ran in.
        val preferences = getSharedPreferences(ConfigProvider.PREFS, MODE_PRIVATE)
        val ready = preferences.getInt(ConfigProvider.ACTIVE_VERSION, 0) == BuildConfig.VERSION_CODE &&
            preferences.getInt(ConfigProvider.BOOT, -1) == ConfigProvider.bootCount(this)
        findViewById<TextView>(R.id.host_status).setText(if (ready) R.string.status_ready else R.string.status_waiting)
    }
}
