/*
 * Swaps the window shell's rotation animation for a short snapshot crossfade when only the
 * night-mode uiMode changes, and can end that fade early or fold a reverting change into it. A
 * configuration callback records the new uiMode with an 800 ms deadline. The
 * startRotationAnimation hook claims that record for a plain theme transition, and on the same
 * thread buildAnimation and loadAnimation put a NightModeFade in place of the zero-rotation exit
 * animation. The finished Start goes into active, which mergeAnimation and the cue receiver read
 * from other threads.
 */
package net.renvezo.galaxysettingstools

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.SurfaceControl
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicReference

/**
 * fadeStarted is called with the fade's target each time a crossfade animator starts.
 */
internal class NightModeTransitionHooks private constructor(
    private val fadeStarted: (Int) -> Unit,
) {
    /**
     * uiMode is the value the transition's configuration must match; deadline is in
     * SystemClock.uptimeMillis() time, after which the record is ignored.
     */
    private data class NightChange(val uiMode: Int, val deadline: Long)

    /**
     * Ties one claimed transition together: the handler instance and Change object seen in
     * startRotationAnimation, plus the rotation object, animator and fade, which are filled in
     * only once buildAnimation returns an animator.
     */
    private class Start(
        val handler: Any,
        val change: Any,
        val night: NightChange,
    ) {
        var frame: Any? = null
        var animation: Any? = null
        var fade: NightModeFade? = null
    }

    /**
     * The crossfade now running, if any; it is set after buildAnimation and cleared by
     * compareAndSet at animation end, so a newer Start is never cleared by an older one.
     */
    private val active = AtomicReference<Start?>()
    /**
     * Newest cue by requestedAt; it is handed to every NightModeFade, so each fade reads it while
     * running.
     */
    private val latestCue = AtomicReference<NightModeFadeCue?>()
    /**
     * Written by configurationChanged and taken by compareAndSet, so one recorded change is
     * claimed by at most one transition.
     */
    private val pending = AtomicReference<NightChange?>()

    fun configurationChanged(changes: Int, nightUiMode: Int) {
        // A call with no changed bits leaves any earlier record in place; a non-zero call with
        // nightUiMode 0 clears it.
        if (changes == 0) return
        pending.set(nightUiMode
            .takeIf { it != 0 }
            ?.let { NightChange(it, SystemClock.uptimeMillis() + 800L) })
    }

    /**
     * Listens for NightModeFadeCue broadcasts once the SystemUI scope is active, and unregisters
     * when the scope retires.
     */
    private fun registerCues(
        app: Context,
        loader: ClassLoader,
        scope: SystemUiHookScope,
    ) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val cue = NightModeFadeCue.read(intent) ?: return
                // Out-of-order cues are dropped: if a cue with requestedAt 100 is already stored,
                // one with 90 is ignored, while an equal value replaces it.
                if (latestCue.get()?.requestedAt?.let { cue.requestedAt < it } == true) return
                latestCue.set(cue)
                // Only ordered broadcasts carry a result, so the sender learns the running fade's
                // timeToReturn for this cue, or 0 when no fade is active.
                if (isOrderedBroadcast) {
                    resultCode = active.get()?.fade?.timeToReturn(cue) ?: 0
                }
            }
        }
        scope.afterActivation {
            // Tries to deliver on SystemUI's background looper, found through the Dependency
            // class; on any failure the handler is null, and the receiver then runs on the main
            // thread.
            val receiverHandler = runCatching {
                val dependency = loader.loadClass("com.android.systemui.Dependency")
                val owner = dependency.getField("sDependency").get(null)
                val looper = dependency.getField("BG_LOOPER").get(null)
                val getDependencyInner = dependency.getMethod(
                    "getDependencyInner",
                    Any::class.java,
                )
                Handler(
                    getDependencyInner.invoke(owner, looper) as Looper,
                )
            }.getOrNull()
            // Only senders holding WRITE_SECURE_SETTINGS can deliver, and the receiver is not
            // exported.
            app.registerReceiver(
                receiver,
                IntentFilter(NightModeFadeCue.ACTION),
                Manifest.permission.WRITE_SECURE_SETTINGS,
                receiverHandler,
                Context.RECEIVER_NOT_EXPORTED,
            )
            scope.onRetire {
                app.unregisterReceiver(receiver)
                // Clearing the cue keeps a stale requestedAt from blocking cues after a later
                // registration.
                latestCue.set(null)
            }
        }
    }

    /**
     * Resolves every reflective member up front, so a missing class, method or field throws here
     * before any hook is installed.
     */
    private fun hook(loader: ClassLoader) {
        val transitionInfo = loader.loadClass("android.window.TransitionInfo")
        val change = loader.loadClass("android.window.TransitionInfo\$Change")
        val handlerClass =
            loader.loadClass("com.android.wm.shell.transition.DefaultTransitionHandler")
        val rotationClass =
            loader.loadClass("com.android.wm.shell.transition.ScreenRotationAnimation")
        val startRotation = handlerClass.getDeclaredMethod(
            "startRotationAnimation",
            SurfaceControl.Transaction::class.java,
            change,
            transitionInfo,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            loader.loadClass(handlerClass.name + "\$\$ExternalSyntheticLambda4"),
            SurfaceControl.Transaction::class.java,
        )
        val buildAnimation = rotationClass.getDeclaredMethod(
            "buildAnimation",
            loader.loadClass(handlerClass.name + "\$\$ExternalSyntheticLambda6"),
            Float::class.javaPrimitiveType,
            loader.loadClass("com.android.wm.shell.common.ShellExecutor"),
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
        )
        val loadAnimation = AnimationUtils::class.java.getDeclaredMethod(
            "loadAnimation",
            Context::class.java,
            Int::class.javaPrimitiveType,
        )
        // The identifier of the framework's zero-rotation exit animation; 0 means it is missing,
        // and check then fails the install.
        val zeroExitAnim = Resources.getSystem().getIdentifier(
            "screen_rotate_0_exit",
            "anim",
            "android",
        ).also { check(it != 0) }
        val changeField = rotationClass.getDeclaredField("mChange").apply {
            isAccessible = true
        }
        val animationHint =
            rotationClass.getDeclaredField("mAnimHint").apply { isAccessible = true }
        val colorOverlay =
            rotationClass.getDeclaredField("mColorOverlay").apply { isAccessible = true }
        val infoType = transitionInfo.getDeclaredMethod("getType")
        val infoFlags = transitionInfo.getDeclaredMethod("getFlags")
        val infoRootCount = transitionInfo.getDeclaredMethod("getRootCount")
        val infoChanges = transitionInfo.getDeclaredMethod("getChanges")
        val changeFlags = change.getDeclaredMethod("getFlags")
        val changeMode = change.getDeclaredMethod("getMode")
        val changeConfiguration = change.getDeclaredMethod("getConfiguration")
        val changeSnapshot = change.getDeclaredMethod("getSnapshot")
        val changeStartDisplay = change.getDeclaredMethod("getStartDisplayId")
        val changeEndDisplay = change.getDeclaredMethod("getEndDisplayId")
        val changeStartRotation = change.getDeclaredMethod("getStartRotation")
        val changeEndRotation = change.getDeclaredMethod("getEndRotation")
        val changeStartBounds = change.getDeclaredMethod("getStartAbsBounds")
        val changeEndBounds = change.getDeclaredMethod("getEndAbsBounds")
        val surfaceAnimatorClass =
            loader.loadClass("com.android.wm.shell.transition.DefaultSurfaceAnimator")
        val buildSurfaceAnimation = surfaceAnimatorClass.getDeclaredMethod(
            "buildSurfaceAnimation",
            Animation::class.java,
            loader.loadClass("com.android.wm.shell.shared.TransactionPool"),
            loader.loadClass(surfaceAnimatorClass.name + "\$AnimationAdapter"),
        )
        val finishClass =
            loader.loadClass("com.android.wm.shell.transition.Transitions\$TransitionFinishCallback")
        val mergeAnimation = handlerClass.getDeclaredMethod(
            "mergeAnimation",
            IBinder::class.java,
            transitionInfo,
            SurfaceControl.Transaction::class.java,
            SurfaceControl.Transaction::class.java,
            IBinder::class.java,
            finishClass,
        )
        val onFinished = finishClass.getDeclaredMethod(
            "onTransitionFinished",
            loader.loadClass("android.window.WindowContainerTransaction"),
        )
        val transitionAnimators =
            handlerClass.getDeclaredField("mTransitionAnimators").apply { isAccessible = true }
        val finishTransaction =
            rotationClass.getDeclaredField("mFinishTransaction").apply { isAccessible = true }
        val backSurface =
            rotationClass.getDeclaredField("mBackEffectSurface").apply { isAccessible = true }
        // A Samsung flag read once; when it is false, mergeAnimation is always passed through.
        val mergeReturnSupported = loader
            .loadClass("com.samsung.android.rune.CoreRune")
            .getField("MW_SHELL_DISPLAY_CHANGE_TRANSITION")
            .getBoolean(null)
        // Thread-locals carry the current Start and fade from an outer hooked call to the nested
        // calls on the same thread, without reaching other threads.
        val activeStart = ThreadLocal<Start?>()
        val activeFade = ThreadLocal<NightModeFade?>()
        // Only while buildAnimation is running with a fade, and only for the zero-rotation exit
        // animation, does loading an animation return the fade; every other load proceeds.
        ModernHook.aroundMethod(loadAnimation) { chain ->
            activeFade.get()?.takeIf {
                chain.args[1] == zeroExitAnim
            } ?: chain.proceed()
        }
        ModernHook.aroundMethod(buildSurfaceAnimation) { chain ->
            val returned = chain.proceed()
            // Only animators built from the fade during a claimed rotation get listeners; others
            // are returned unchanged.
            val fade = chain.args[0] as? NightModeFade ?: return@aroundMethod returned
            val start = activeStart.get() ?: return@aroundMethod returned
            var animationHandler: Handler? = null
            var endRetarget = false
            val animator = returned as ValueAnimator
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    // Stores a handler on the animating thread so that end() can be posted back to
                    // it from the update listener.
                    animationHandler = Handler(checkNotNull(Looper.myLooper()))
                    HookEntry.log("NIGHT_MODE_SNAPSHOT_CROSSFADE")
                    fadeStarted(fade.target)
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Marking the fade finished lets mergeAnimation tell a fade still running from
                    // one that ended.
                    fade.finished = true
                    active.compareAndSet(start, null)
                    animationHandler = null
                }
            })
            // When the fade reports it has reached its endpoint, one end() is posted; endRetarget
            // blocks repeat posts from later frames until that post runs, and the post checks
            // again in case the fade moved off the endpoint.
            animator.addUpdateListener {
                if (!fade.atEndpoint || endRetarget) return@addUpdateListener
                endRetarget = true
                animationHandler?.post {
                    endRetarget = false
                    if (animator.isRunning && fade.atEndpoint) animator.end()
                }
            }
            returned
        }
        ModernHook.aroundMethod(startRotation) { chain ->
            val change = pending.get() ?: return@aroundMethod chain.proceed()
            if (SystemClock.uptimeMillis() > change.deadline) {
                return@aroundMethod chain.proceed()
            }
            // args[1] is the Change and args[2] the TransitionInfo, which is why they go to
            // isThemeTransition in the info, change order.
            val changes = chain.args[1] ?: return@aroundMethod chain.proceed()
            val groupChange = chain.args[2] ?: return@aroundMethod chain.proceed()
            val handler = chain.thisObject ?: return@aroundMethod chain.proceed()
            if (!isThemeTransition(
                    infoType, infoFlags, infoRootCount, changeFlags,
                    changeStartDisplay, changeEndDisplay,
                    changeStartRotation, changeEndRotation,
                    changeStartBounds, changeEndBounds,
                    changeConfiguration, infoChanges, changeMode,
                    groupChange, changes, change,
                ) ||
                !pending.compareAndSet(change, null)
            ) {
                return@aroundMethod chain.proceed()
            }
            val start = Start(handler, changes, change)
            // The previous value is restored afterward, so a nested call leaves the outer call's
            // Start in place.
            val previous = activeStart.get()
            activeStart.set(start)
            try {
                chain.proceed()
            } finally {
                if (previous == null) activeStart.remove() else activeStart.set(previous)
            }
        }
        ModernHook.aroundMethod(buildAnimation) { chain ->
            val start = activeStart.get() ?: return@aroundMethod chain.proceed()
            val snapshotAlpha = chain.args[1] as Float
            val rotation = chain.thisObject ?: return@aroundMethod chain.proceed()
            // Falls back to the stock animation unless the snapshot alpha is positive, the
            // rotation object animates this same Change, the hint is not 1 or 2, there is no color
            // overlay, and both int arguments are -1.
            if (snapshotAlpha <= 0f ||
                changeField.get(rotation) !== start.change ||
                animationHint.getInt(rotation) in 1..2 ||
                colorOverlay.get(rotation) != null ||
                chain.args[3] != -1 ||
                chain.args[4] != -1
            ) {
                return@aroundMethod chain.proceed()
            }
            val arguments = chain.args.toTypedArray()
            // Clamping also sets the duration: alpha 0.5 gives 32 × 0.5 = 16 ms, alpha 2 is
            // clamped to 1 and gives 32 ms, and alpha 0.01 gives 0.32, which truncates to 0 and is
            // raised to 1 ms.
            arguments[1] = snapshotAlpha.coerceAtMost(1f)
            val fade = NightModeFade(
                start.night.uiMode,
                (THEME_FADE_MS * arguments[1] as Float)
                    .toLong()
                    .coerceAtLeast(1L),
                latestCue,
            )
            val previous = activeFade.get()
            activeFade.set(fade)
            try {
                // The Start is published only when an animator comes back, so active never holds a
                // Start with no fade.
                chain.proceed(arguments)?.also { animator ->
                    start.frame = rotation
                    start.animation = animator
                    start.fade = fade
                    active.set(start)
                }
            } finally {
                if (previous == null) activeFade.remove() else activeFade.set(previous)
            }
        }
        ModernHook.aroundMethod(mergeAnimation) { chain ->
            val start = active.get() ?: return@aroundMethod chain.proceed()
            val fade = start.fade ?: return@aroundMethod chain.proceed()
            val frame = start.frame ?: return@aroundMethod chain.proceed()
            val change = pending.get() ?: return@aroundMethod chain.proceed()
            val info = chain.args[1] ?: return@aroundMethod chain.proceed()
            val finishT = chain.args[2] as? SurfaceControl.Transaction
                ?: return@aroundMethod chain.proceed()
            val finishOverrideT = chain.args[3] as? SurfaceControl.Transaction
                ?: return@aroundMethod chain.proceed()
            val displayChange = (infoChanges.invoke(info) as List<*>)
                .singleOrNull { (changeFlags.invoke(it) as Int) and FLAG_IS_DISPLAY != 0 }
                ?: return@aroundMethod chain.proceed()
            // The merge must reach the same handler that started the fade, arrive before the
            // change's deadline and itself be a theme transition.
            val eligible = mergeReturnSupported &&
                start.handler === chain.thisObject &&
                SystemClock.uptimeMillis() <= change.deadline &&
                isThemeTransition(
                    infoType, infoFlags, infoRootCount, changeFlags,
                    changeStartDisplay, changeEndDisplay,
                    changeStartRotation, changeEndRotation,
                    changeStartBounds, changeEndBounds,
                    changeConfiguration, infoChanges, changeMode,
                    info, displayChange, change,
                )
            if (!eligible) return@aroundMethod chain.proceed()
            // args[4] is the key of the running transition; its animator list must hold the fade's
            // animator, or the merge concerns something else.
            val animations = transitionAnimators.get(start.handler) as Map<*, *>
            val activeAnimation = (animations[chain.args[4]] as? List<*>)
                ?.any { animation -> animation === start.animation } == true
            if (!activeAnimation) return@aroundMethod chain.proceed()
            // Once a return has been merged, further merges are absorbed with no result while the
            // fade still runs.
            if (fade.returnReady && !fade.finished) return@aroundMethod null
            // The night bits of the new uiMode must equal the fade's origin, so only a change back
            // to the starting mode merges; the pending record is used up last.
            val canMerge = fade.canMergeReturn() &&
                (change.uiMode and Configuration.UI_MODE_NIGHT_MASK) == fade.origin &&
                backSurface.get(frame) == null &&
                finishTransaction.get(frame) == null &&
                pending.compareAndSet(change, null)
            if (!canMerge) return@aroundMethod chain.proceed()
            (changeSnapshot.invoke(displayChange) as? SurfaceControl)
                ?.let { finishT.setAlpha(it, 0f) }
            // The rotation object will now apply the merged transition's override transaction when
            // it finishes, and the merged transition is finished at once with no window changes.
            finishTransaction.set(frame, finishOverrideT)
            onFinished.invoke(chain.args[5], null)
            fade.returnReady = true
            HookEntry.log("NIGHT_MODE_SNAPSHOT_RETARGET_MERGED")
            null
        }
        ModernHook.deoptimize(buildAnimation)
        ModernHook.deoptimize(startRotation)
    }

    /**
     * True only for a change transition with no flags and one root, whose display change stays on
     * the default display with unchanged rotation and bounds, carries the recorded uiMode, and
     * whose every change has mode change.
     */
    private fun isThemeTransition(
        infoType: Method,
        infoFlags: Method,
        infoRootCount: Method,
        changeFlags: Method,
        changeStartDisplay: Method,
        changeEndDisplay: Method,
        changeStartRotation: Method,
        changeEndRotation: Method,
        changeStartBounds: Method,
        changeEndBounds: Method,
        changeConfiguration: Method,
        infoChanges: Method,
        changeMode: Method,
        info: Any,
        groupChange: Any,
        change: NightChange,
    ): Boolean {
        if (infoType(info) != TRANSIT_CHANGE ||
            infoFlags(info) != 0 ||
            infoRootCount(info) != 1 ||
            changeFlags(groupChange) as Int and FLAG_IS_DISPLAY == 0 ||
            changeStartDisplay(groupChange) != Display.DEFAULT_DISPLAY ||
            changeEndDisplay(groupChange) != Display.DEFAULT_DISPLAY ||
            changeStartRotation(groupChange) != changeEndRotation(groupChange) ||
            changeStartBounds(groupChange) != changeEndBounds(groupChange)
        ) {
            return false
        }
        return (changeConfiguration(groupChange) as? Configuration)?.uiMode == change.uiMode &&
            (infoChanges(info) as List<*>).all { changeMode(it) == TRANSIT_CHANGE }
    }

    companion object {
        /**
         * Base fade length in ms, scaled by the snapshot alpha in buildAnimation.
         */
        private const val THEME_FADE_MS = 32L
        private const val TRANSIT_CHANGE = 6
        const val HIDDEN_REFRESH_TIMEOUT_MS = 650L
        /**
         * Equals 32.
         */
        private const val FLAG_IS_DISPLAY = 1 shl 5

        /**
         * Installs the hooks before registering the receiver; any exception, including having no
         * bound SystemUI scope, is logged by class name and message, and null is returned.
         */
        fun install(
            app: Context,
            loader: ClassLoader,
            fadeStarted: (Int) -> Unit,
        ): NightModeTransitionHooks? = runCatching {
            NightModeTransitionHooks(fadeStarted).also {
                it.hook(loader)
                it.registerCues(
                    app,
                    loader,
                    checkNotNull(SystemUiHookScopes.bound()),
                )
            }
        }.onFailure {
            HookEntry.log(
                "NIGHT_MODE_TRANSITION_UNAVAILABLE " + it.javaClass.simpleName + ": " + it.message,
            )
        }.getOrNull()
    }
}
