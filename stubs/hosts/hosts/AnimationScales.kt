// Stand-in for the system window manager service, as far as Settings reads and writes the three
// animation scales through it.
package hosts

import android.view.IWindowManager

class AnimationScales(vararg initial: Float) : IWindowManager.Default() {
    val scales = floatArrayOf(*initial)

    override fun getAnimationScale(which: Int): Float = scales[which]

    override fun setAnimationScale(which: Int, scale: Float) {
        scales[which] = scale
    }
}
