/*
 * Robolectric tests of how the SystemUI host handles configuration changes, mostly a night-mode
 * flip. Before each test a new host and ConfigurationControllerImpl are created. Each test
 * registers listeners that pass changes on to the component under test. It then calls flipNight,
 * which updates the application's resources first and notifies the controller second. Most tests
 * check that hidden or collapsed parts do no work during the flip and replay it once when shown,
 * expanded or after a wait. Host log lines confirm the path that was taken.
 */
package net.renvezo.galaxysettingstools

import android.content.res.Configuration
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.view.animation.Transformation
import com.android.systemui.ScreenDecorations
import com.android.systemui.fragments.FragmentHostManager
import com.android.systemui.fragments.FragmentService
import com.android.systemui.navigationbar.bandaid.Band
import com.android.systemui.navigationbar.store.EventTypeFactory
import com.android.systemui.navigationbar.store.NavBarStoreAction
import com.android.systemui.navigationbar.store.NavBarStoreImpl
import com.android.systemui.navigationbar.views.NavigationBar
import com.android.systemui.navigationbar.views.NavigationBarFrame
import com.android.systemui.navigationbar.views.NavigationBarView
import com.android.systemui.navigationbar.views.SamsungNavigationBarView
import com.android.systemui.qs.SecQSPanelController
import com.android.systemui.shade.NotificationPanelViewController
import com.android.systemui.statusbar.notification.collection.coordinator.ViewConfigCoordinator
import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow
import com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout
import com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayoutController
import com.android.systemui.statusbar.phone.ConfigurationControllerImpl
import com.android.systemui.volume.SamsungVolumeDialogImpl
import com.samsung.systemui.splugins.volume.VolumePanelAction
import hosts.HostProcess
import io.github.libxposed.api.XposedFramework
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SystemUiTest {
    private lateinit var host: HostProcess
    private lateinit var controller: ConfigurationControllerImpl

    @Before
    fun start() {
        // Started again before every test, so each test gets its own host and controller.
        host = HostProcess.start(HostProcess.SYSTEM_UI)
        controller = ConfigurationControllerImpl(host.application)
    }

    /**
     * Adds the view as a window using ScreenDecorations' layout params and waits for its first
     * layout. The title names the window, so tests can pose as StatusBar, NavigationBar0 or an
     * overlay.
     */
    private fun <T : View> window(view: T, title: String = "Test"): T = view.also {
        host.application.getSystemService(WindowManager::class.java).addView(it, ScreenDecorations.layoutParams(title))
        host.await { it.isLaidOut }
    }

    /**
     * Both defaults do nothing, so a caller passes only the callback it needs.
     */
    private fun listen(onConfig: (Configuration) -> Unit = {}, onUiMode: () -> Unit = {}) =
        controller.addCallback(object : ConfigurationControllerImpl.ConfigurationListener {
            override fun onConfigChanged(newConfig: Configuration) = onConfig(newConfig)

            override fun onUiModeChanged() = onUiMode()
        })

    /** The night bits flip: the app's resources take it, then SystemUI's controller hears of it. */
    private fun flipNight(): Configuration {
        val resources = host.application.resources
        // XOR with the night mask swaps NO and YES: 0x10 (night no) becomes 0x20 (night yes) and
        // back. The copy leaves the live configuration unchanged until updateConfiguration.
        val next = Configuration(resources.configuration).apply { uiMode = uiMode xor Configuration.UI_MODE_NIGHT_MASK }
        @Suppress("DEPRECATION")
        resources.updateConfiguration(next, resources.displayMetrics)
        controller.onConfigurationChanged(next)
        // Returned so tests can compare refreshed values with the new uiMode.
        return next
    }

    @Test
    fun `SystemUI attaches, and a theme change that is not navigation-only reinflates and reloads as before`() {
        // Checks the host's readiness log line from startup.
        assertTrue(host.log.any { it.startsWith("NAVIGATION_SYSTEMUI_READY version=69") })
        val coordinator = ViewConfigCoordinator().also(controller::addCallback)
        val fragments = FragmentHostManager().apply { onConfigurationChanged(host.application.resources.configuration) }
        val state = FragmentService.FragmentHostState(fragments)
        listen(onConfig = state::sendConfigurationChange)
        // Bumping assetsSeq changes the configuration without flipping night mode, which takes the
        // full reinflate and reload path.
        controller.onConfigurationChanged(Configuration(host.application.resources.configuration).apply { assetsSeq++ })
        // Awaited because the fragment reload is not complete when onConfigurationChanged returns.
        host.await { fragments.reloads == 1 }
        assertEquals(1, coordinator.reinflations)
        // No NAVIGATION_ONLY_ log line appears, so the navigation-only path stayed out of this
        // change.
        assertFalse(host.log.any { it.startsWith("NAVIGATION_ONLY_") })
    }

    @Test
    fun `the navigation bar's reposition and icon update wait out the night flip`() {
        val frame = NavigationBarFrame(host.application)
        val bar = SamsungNavigationBarView(host.application).also(frame::addView)
        window(frame, "NavigationBar0")
        val navigation = NavigationBar(frame)
        // Registering the bar under NavigationBarView lets the store's icon update action reach
        // it.
        val store = NavBarStoreImpl().apply { register(NavigationBarView::class.java, bar) }
        listen(onConfig = { config ->
            navigation.onConfigurationChanged(config)
            store.apply(Band.Kit(EventTypeFactory.EventType.OnConfigChanged(config), 0), NavBarStoreAction.UpdateNavBarIconAndHints())
        })
        flipNight()
        // Right after the flip, neither the reposition nor the icon update has run.
        assertEquals(0, navigation.repositions)
        assertEquals(0, bar.iconUpdates)
        // After 460 ms of host time, each deferred action has run exactly once.
        host.pass(Duration.ofMillis(460))
        assertEquals(1, navigation.repositions)
        assertEquals(1, bar.iconUpdates)
    }

    @Test
    fun `hidden notification rows update their ui mode once the collapsed stack expands`() {
        val coordinator = ViewConfigCoordinator().also(controller::addCallback)
        val stack = NotificationStackScrollLayout(host.application)
        val row = ExpandableNotificationRow(host.application).also(stack::addView)
        // The coordinator only updates rows registered here.
        coordinator.rows += row
        window(stack)
        flipNight()
        // The row sits in a collapsed stack, so the flip leaves it untouched and the deferral is
        // logged with its count of one.
        assertEquals(0, row.uiModeUpdates)
        assertTrue(host.log.contains("NIGHT_MODE_HIDDEN_NOTIFICATIONS_DEFERRED count=1"))
        // Expanding the stack replays the held update straight away, with no await needed.
        stack.setIsExpanded(true)
        assertEquals(1, row.uiModeUpdates)
    }

    @Test
    fun `hidden quick panels refresh when opened and the notification panel when tracking starts`() {
        // The quick settings view is made invisible so that the flip counts as hidden.
        val quick = SecQSPanelController(window(View(host.application)).apply { visibility = View.INVISIBLE })
        val panel = NotificationPanelViewController(window(View(host.application)))
        listen(onConfig = { config ->
            quick.onConfigurationChanged(config)
            panel.configurationListener.onConfigChanged(config)
        })
        val night = flipNight()
        // Neither component refreshes at flip time.
        assertEquals(emptyList<Int>(), quick.refreshes)
        assertEquals(emptyList<Int>(), panel.refreshes)
        quick.setExpanded(true)
        // Expanding refreshes once, with the uiMode that flipNight produced.
        assertEquals(listOf(night.uiMode), quick.refreshes)
        // For the notification panel, the start of tracking plays the role of opening.
        panel.onTrackingStarted()
        assertEquals(listOf(night.uiMode), panel.refreshes)
    }

    @Test
    fun `a collapsed shade holds its colour refresh and children update and replays them together`() {
        val stack = window(NotificationStackScrollLayout(host.application))
        val shade = NotificationStackScrollLayoutController(stack)
        listen(onUiMode = shade.listener::onUiModeChanged)
        flipNight()
        // Children are asked to update while the stack is still collapsed.
        stack.requestChildrenUpdate()
        // Even 50 ms later both updates are held, so they are not merely delayed by a frame.
        host.pass(Duration.ofMillis(50))
        assertEquals(0, stack.colorRefreshes)
        assertEquals(0, stack.childrenUpdates)
        stack.setIsExpanded(true)
        // The colour refresh runs as soon as the stack expands, while the children update follows
        // asynchronously and is awaited.
        assertEquals(1, stack.colorRefreshes)
        host.await { stack.childrenUpdates == 1 }
    }

    @Test
    fun `a hidden volume panel refreshes when it is shown`() {
        val volume = SamsungVolumeDialogImpl()
        listen(onConfig = { volume.configurationCallbacks.onConfigurationChanged() })
        flipNight()
        assertEquals(0, volume.refreshes)
        // Showing the panel through its own action is the point at which the held refresh runs.
        volume.panel.dispatch(VolumePanelAction(VolumePanelAction.ActionType.ACTION_PANEL_SHOW), false)
        assertEquals(1, volume.refreshes)
    }

    @Test
    fun `a night flip forces no bar relayout and leaves unchanged screen decorations alone`() {
        // Titled StatusBar so that the skipped relayout is logged under that name.
        val statusBar = window(View(host.application), "StatusBar")
        val decorations = ScreenDecorations(
            host.application.getSystemService(WindowManager::class.java),
            arrayOf(
                ScreenDecorations.OverlayWindow(window(View(host.application), "ScreenDecorOverlay")),
                ScreenDecorations.OverlayWindow(window(View(host.application), "ScreenDecorOverlayBottom")),
            ),
        )
        flipNight()
        // The window's parent is its root, the object that owns updateConfiguration and the
        // relayout flag.
        val root = statusBar.parent
        // Calls the root's updateConfiguration(int) by reflection through XposedFramework, after
        // the night flip.
        XposedFramework.call(root.javaClass.getDeclaredMethod("updateConfiguration", Int::class.javaPrimitiveType), root, -1)
        // The force-relayout flag stays false after the call.
        assertFalse(ReflectionHelpers.getField<Boolean>(root, "mForceNextWindowRelayout"))
        assertTrue(host.log.contains("NIGHT_MODE_BAR_RELAYOUT_SKIPPED StatusBar"))
        decorations.updateLayoutParams()
        // Neither overlay's layout changed, so no update ran, and the log counts both overlays as
        // unchanged.
        assertEquals(0, decorations.layoutUpdates)
        assertTrue(host.log.contains("NIGHT_MODE_DECORATION_LAYOUT_UNCHANGED count=2"))
    }

    @Test
    fun `the night fade tells Settings its time to return and turns back toward the mode being left`() {
        val cues = AtomicReference<NightModeFadeCue?>()
        // A fade toward night mode lasting 100, with a shared reference where Settings can post a
        // cue.
        val fade = NightModeFade(Configuration.UI_MODE_NIGHT_YES, 100, cues)
        val frame = Transformation()
        fade.getTransformation(0, frame)
        fade.getTransformation(50, frame)
        // The alpha at time 50 is the reference point for the turn-back checks.
        val halfway = frame.alpha
        val now = SystemClock.uptimeMillis()
        // A cue toward the mode being left returns 86, while a cue toward the fade's own target
        // returns 0.
        assertEquals(86, fade.timeToReturn(NightModeFadeCue(Configuration.UI_MODE_NIGHT_NO, now)))
        assertEquals(0, fade.timeToReturn(NightModeFadeCue(Configuration.UI_MODE_NIGHT_YES, now)))

        // Posting a cue toward night-off makes the fade reverse on its next frame.
        cues.set(NightModeFadeCue(Configuration.UI_MODE_NIGHT_NO, now))
        fade.getTransformation(60, frame)
        // At time 60 the alpha is back at the time-50 value, and by 80 it has gone past it, so the
        // fade is running backward.
        assertEquals(halfway, frame.alpha)
        fade.getTransformation(80, frame)
        assertTrue(frame.alpha > halfway)
        assertTrue(fade.canMergeReturn())
    }
}
