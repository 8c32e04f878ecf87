/*
 * Robolectric run that builds MainActivity and prints its title. It then prints every TextView
 * under the content view as its resource entry name and text, with [on] or [off] for compound
 * buttons. Last, it renders the decor view into target/screen.png.
 */
package net.renvezo.galaxysettingstools.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import net.renvezo.galaxysettingstools.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Opens the module's screen under Robolectric, prints what it shows and saves a picture of it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenStart {
    @Test
    fun open() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("title: ${activity.title}")
        print(activity.window.decorView.findViewById(android.R.id.content))
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/screen.png")
        // Quality 100 has no effect for lossless PNG.
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${file.absolutePath}")
    }

    private fun print(view: View) {
        if (view is TextView) {
            // Views without an id are labelled "text".
            val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else "text"
            println("$name: ${view.text}${if (view is android.widget.CompoundButton) " [${if (view.isChecked) "on" else "off"}]" else ""}")
        }
        // Depth-first, children in index order, so the printed lines follow the layout's order.
        if (view is ViewGroup) for (index in 0 until view.childCount) print(view.getChildAt(index))
    }
}
