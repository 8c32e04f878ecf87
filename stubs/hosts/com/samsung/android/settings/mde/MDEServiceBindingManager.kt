// Stand-in for Samsung Settings' suggestions service binding: the first callback binds the
// suggestions service through ContextImpl.bindService (routed to the module's hook by the Xposed
// stand-in); a failed bind deletes the suggestions.
package com.samsung.android.settings.mde

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import hosts.hooked
import io.github.libxposed.api.XposedFramework

class MDEServiceBindingManager(private val context: Context) {
    fun interface Callback {
        fun onSuggestions()
    }

    class Connection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            hooked(Connection::class.java, "onServiceConnected", this, name, service) {}
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    class CallbackHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {}
    }

    private val mCallbacks = ArrayList<Callback>()
    private val mServiceConnection = Connection()

    val connection: ServiceConnection get() = mServiceConnection

    fun register(callback: Callback) {
        mCallbacks += callback
        if (mCallbacks.size > 1) return
        val base = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.last()
        val intent = Intent().setComponent(
            ComponentName("com.samsung.android.smartsuggestions", "com.samsung.android.smartsuggestions.mde.MDEService"),
        )
        if (XposedFramework.call(BIND_SERVICE, base, intent, mServiceConnection, Context.BIND_AUTO_CREATE) != true) {
            deleteSuggestions()
        }
    }

    fun unregister(callback: Callback) {
        mCallbacks -= callback
    }

    fun deleteSuggestions() {}

    private companion object {
        val BIND_SERVICE = Class.forName("android.app.ContextImpl").getDeclaredMethod(
            "bindService",
            Intent::class.java,
            ServiceConnection::class.java,
            Int::class.javaPrimitiveType,
        )
    }
}
