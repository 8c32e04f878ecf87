// Stand-in for Samsung Settings' navigation bar page: the settings fragment with its list, the
// gesture preference (radio button, preview image, mode choice) and the overlay interactor whose
// commit applies the chosen mode. Hooked methods run through the Xposed stand-in; the preview goes
// through ImageView.setImageResource, which the framework routes to the module's hook.
package com.samsung.android.settings.navigationbar

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import hosts.hooked
import io.github.libxposed.api.XposedFramework
import java.util.concurrent.CopyOnWriteArrayList

class NavigationBarOverlayInteractor {
    private val mHandler = Handler(Looper.getMainLooper())
    private val mRunnable = `1`(this)

    @Volatile
    private var mode = BUTTONS

    /** Each commit as "mode@thread". */
    val commits = CopyOnWriteArrayList<String>()

    fun select(value: Int) {
        mode = value
        mHandler.removeCallbacks(mRunnable)
        mHandler.postDelayed(mRunnable, 300)
    }

    /** Applies the chosen mode's overlay. */
    class `1`(private val interactor: NavigationBarOverlayInteractor) : Runnable {
        override fun run() {
            hooked(`1`::class.java, "run", this) {
                interactor.commits += "${interactor.mode}@${Thread.currentThread().name}"
            }
        }
    }

    companion object {
        const val BUTTONS = 0
        const val GESTURES = 2
    }
}

class NavigationBarGesturePreference(context: Context) : Preference(context) {
    private val mNavBarRadioBtn = RadioButton(context)
    private val mNavBarOverlayInteractor = NavigationBarOverlayInteractor()
    private val mShowNavigationBarImg = ImageView(context)

    val radioButton: RadioButton get() = mNavBarRadioBtn
    val interactor: NavigationBarOverlayInteractor get() = mNavBarOverlayInteractor

    init {
        mNavBarRadioBtn.setOnCheckedChangeListener(`2`(this))
    }

    fun setGestureMode() {
        hooked(NavigationBarGesturePreference::class.java, "setGestureMode", this) {
            mNavBarOverlayInteractor.select(NavigationBarOverlayInteractor.GESTURES)
            updatePreviewResources()
        }
    }

    fun updatePreviewResources() {
        hooked(NavigationBarGesturePreference::class.java, "updatePreviewResources", this) {
            XposedFramework.call(SET_IMAGE, mShowNavigationBarImg, android.R.drawable.ic_menu_add)
        }
    }

    /** The radio button's listener: checking it chooses the buttons mode. */
    class `2`(@JvmField val `this$0`: NavigationBarGesturePreference) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
            hooked(`2`::class.java, "onCheckedChanged", this, button, checked) { args ->
                if (args[1] == true) `this$0`.mNavBarOverlayInteractor.select(NavigationBarOverlayInteractor.BUTTONS)
            }
        }
    }

    private companion object {
        val SET_IMAGE = ImageView::class.java.getMethod("setImageResource", Int::class.javaPrimitiveType)
    }
}

class NavigationBarSettings : Fragment() {
    private var mGesturePreference: NavigationBarGesturePreference? = null
    private var list: View? = null

    val gesturePreference: NavigationBarGesturePreference
        get() = mGesturePreference ?: NavigationBarGesturePreference(getActivity()!!).also { mGesturePreference = it }

    fun getListView(): View = list ?: RecyclerView(getActivity()!!).also { list = it }

    override fun onResume() {
        hooked(NavigationBarSettings::class.java, "onResume", this) { gesturePreference }
    }
}
