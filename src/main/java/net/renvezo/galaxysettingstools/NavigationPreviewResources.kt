/*
 * Lets the settings navigation-bar preview skip a setImageResource call when the image already
 * shows the same .webp bitmap under a compatible configuration. The updatePreviewResources hook
 * publishes the preview ImageView in currentImage for the length of the call and installs a
 * setImageResource hook once per image class. That hook resolves the requested id to its file
 * name, density, data and asset source, then compares the result with the BoundPreview recorded
 * for the image. On a match it returns without calling through; otherwise it proceeds and
 * refreshes or drops the binding.
 */
package net.renvezo.galaxysettingstools

import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.Trace
import android.util.TypedValue
import android.widget.ImageView
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap

internal object NavigationPreviewResources {
  fun install(loader: ClassLoader, selector: Class<*>): Boolean = runCatching {
    val updatePreviewResources = selector
      .getDeclaredMethod("updatePreviewResources")
    val mShowNavigationBarImg = selector
      .getDeclaredField("mShowNavigationBarImg")
      .apply { isAccessible = true }
    val assets = NavigationOverlayAssets(loader)
    val boundPreviews = WeakHashMap<ImageView, BoundPreview>()
    val mainLooper = Looper.getMainLooper()
    val hookedImageTypes = hashSetOf<Class<*>>()
    val imageResourceHooks = hashSetOf<Method>()
    var currentImage: ImageView? = null
    // Only the image published by updatePreviewResources on the main thread is affected;
    // setImageResource on other views, or outside that call, runs unchanged.
    val imageHook = ModernHook.Around { exchange ->
      val image = currentImage
      if (image == null || exchange.thisObject !== image || Looper.myLooper() != mainLooper) {
        return@Around exchange.proceed()
      }
      val requestedId = exchange.args[0] as Int
      val resource = runCatching {
        val resources = image.resources
        val value = TypedValue()
        resources.getValue(requestedId, value, true)
        val name = value.string?.toString()
        // Non-.webp names, values with no string and lookup failures all leave resource null, so
        // the call proceeds and the binding is cleared.
        if (name?.endsWith(".webp") != true) {
          null
        } else {
          assets.sourceForCookie(resources.assets, value.assetCookie)
            ?.let { source ->
              BitmapResource(
                id = requestedId,
                source = source,
                name = name,
                density = value.density,
                data = value.data
              )
            }
        }
      }.getOrNull()
      if (resource != null && boundPreviews[image]?.matches(resource, image) == true) {
        Trace.beginSection("SettingsTools#reuseNavigationPreview")
        Trace.endSection()
        return@Around null
      }

      exchange.proceed().also {
        val drawable = image.drawable as? BitmapDrawable
        if (resource != null && drawable != null) {
          // The configuration is copied so that later changes to the resources cannot alter the
          // snapshot that matches() diffs against.
          boundPreviews[image] = BoundPreview(
            resource = resource,
            bitmap = WeakReference(drawable),
            configuration = Configuration(image.resources.configuration)
          )
        } else {
          boundPreviews.remove(image)
        }
      }
    }
    ModernHook.aroundMethod(updatePreviewResources) { exchange ->
      if (Looper.myLooper() != mainLooper) return@aroundMethod exchange.proceed()
      val image = (exchange.thisObject?.let { mShowNavigationBarImg.get(it) } as? ImageView)
      // Lookup happens once per runtime class, and imageResourceHooks keeps an inherited Method
      // from being hooked twice. A class whose hook failed is not retried.
      if (image != null && hookedImageTypes.add(image.javaClass)) {
        runCatching {
          val method = image.javaClass.getMethod("setImageResource", Int::class.javaPrimitiveType)
          if (imageResourceHooks.add(method)) ModernHook.aroundMethod(method, imageHook)
        }.onFailure { HookEntry.log("NAVIGATION_PREVIEW_IMAGE_HOOK ${it::class.java.simpleName}") }
      }
      // Restored in finally, so a nested or throwing update leaves the outer image published.
      val previous = currentImage
      currentImage = image
      try {
        exchange.proceed()
      } finally {
        currentImage = previous
      }
    }
    ModernHook.deoptimize(updatePreviewResources)
    true
  }.onFailure {
    HookEntry.log("NAVIGATION_PREVIEW_REUSE_UNAVAILABLE ${it::class.java.simpleName}: ${it.message}")
  }.getOrDefault(false)

  private data class BitmapResource(
    val id: Int,
    val source: String,
    val name: String,
    val density: Int,
    val data: Int
  )

  private data class BoundPreview(
    val resource: BitmapResource,
    val bitmap: WeakReference<BitmapDrawable>,
    val configuration: Configuration
  ) {
    // A match needs an equal BitmapResource, the recorded drawable still reachable and still
    // displayed, and no diff bit inside PREVIEW_CONFIGURATION_CHANGE.
    fun matches(next: BitmapResource, image: ImageView): Boolean {
      val drawable = bitmap.get() ?: return false
      val currentConfiguration = image.resources.configuration
      val configurationChange = configuration.diff(currentConfiguration)
      return resource == next &&
        image.drawable === drawable &&
        configurationChange and PREVIEW_CONFIGURATION_CHANGE == 0
    }
  }

  // Configuration changes that make a bound preview stale.
  private const val PREVIEW_CONFIGURATION_CHANGE = 0x5fffffff
}
