// Stand-in for AndroidX Fragment: the test, playing Settings' fragment manager, attaches it.
package androidx.fragment.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class Fragment {
    private var activity: FragmentActivity? = null
    private var arguments: Bundle? = null

    fun getActivity(): FragmentActivity? = activity

    fun getArguments(): Bundle? = arguments

    /**
     * Stores the bundle without checks, where AndroidX throws once the fragment is added and its
     * state saved.
     */
    fun setArguments(value: Bundle?) {
        arguments = value
    }

    fun attach(host: FragmentActivity) {
        activity = host
    }

    open fun onCreate(savedInstanceState: Bundle?) {}

    open fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null

    open fun onResume() {}
}
