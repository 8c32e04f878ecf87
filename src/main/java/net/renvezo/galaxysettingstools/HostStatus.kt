package net.renvezo.galaxysettingstools

import android.content.Context

/** Reports a feature's state inside the host to the module log. */
internal object HostStatus {
    fun report(context: Context?, state: String, detail: String) {
        HookEntry.log("HOST_STATUS $state $detail")
    }
}
