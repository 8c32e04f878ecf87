// Stand-in for Settings' category scan: the update task (Samsung's subclass) loads the tiles of each
// category action; doInBackground runs through the Xposed stand-in.
package com.android.settings.core

import android.content.Context
import com.samsung.android.settings.core.SecTileUtils
import hosts.hooked

class CategoryMixin {
    open class CategoriesUpdateTask(private val context: Context) {
        fun doInBackground(params: Array<Any?>): Any? =
            hooked(CategoriesUpdateTask::class.java, "doInBackground", this, params) {
                SecTileUtils.getCategories(context, HashMap<String, Any>())
            }
    }

    class SecCategoriesUpdateTask(context: Context) : CategoriesUpdateTask(context)
}
