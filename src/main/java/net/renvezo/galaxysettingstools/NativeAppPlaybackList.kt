/*
 * Turns a system Settings app list, opened by a specially flagged intent, into a per-app
 * playback-mode list by hooking Settings internals through reflection. install resolves classes,
 * members and resource ids, then adds hooks. Fragment-level hooks apply the saved filter, sort and
 * system flag, drop tabs and menu items, and register the list's adapter in a weak map.
 * Adapter-level hooks act only on registered adapters and bind each row's switch to
 * AppPlaybackModes, while dialog clicks write choices back to shared preferences. close undoes the
 * hooks in reverse order, and liveState with reattach let a caller carry adapters across a reload.
 */
package net.renvezo.galaxysettingstools

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * matches decides which activity hosts the list; every fragment-level hook checks it through
 * isListFragment.
 */
class NativeAppPlaybackList(
    private val app: Application,
    private val matches: (Activity?) -> Boolean,
) {
    /**
     * Package context for this module's own APPLICATION_ID, passed to modes.bind for every bound
     * row.
     */
    private val strings = app.createPackageContext(BuildConfig.APPLICATION_ID, 0)
    private val modes = AppPlaybackModes(AppPlaybackOps(app))
    /**
     * Used as a weak set of registered adapters, so entries disappear once Settings lets an
     * adapter be collected.
     */
    private val adapters = WeakHashMap<Any, Unit>()
    /**
     * Kept in the order hooks were added so close can remove them newest first.
     */
    private val hooks = mutableListOf<ModernHook.Handle>()
    private val preferences = app.getSharedPreferences(
        "net.renvezo.oneuihometweaks.audio_list",
        Context.MODE_PRIVATE,
    )
    private var lifecycle: Application.ActivityLifecycleCallbacks? = null
    /**
     * Both closures need reflection handles local to install; they stay null before install and
     * after close, so readyForHotReload and reattach then ignore adapters.
     */
    private var isDialogShowing: ((Any) -> Boolean)? = null
    private var resumeAdapter: ((Any) -> Unit)? = null

    /**
     * Every lookup before the first hook throws on a missing class, member or id, so such a
     * failure leaves nothing hooked.
     */
    fun install(loader: ClassLoader) {
        val manageApps = loader.loadClass(
            "com.android.settings.applications.manageapplications.ManageApplications"
        )
        val adapter = loader.loadClass(ADAPTER)
        // The adapter's anonymous class with suffix 6 is hooked as the sort dialog listener; its
        // this$0 field leads back to the adapter.
        val dialogListener = loader.loadClass("${adapter.name}\$6")
        val viewHolder = loader.loadClass(
            "com.android.settings.applications.manageapplications.ApplicationViewHolder"
        )
        val baseViewHolder = loader.loadClass("androidx.recyclerview.widget.RecyclerView\$ViewHolder")
        val appEntry = loader.loadClass("com.android.settingslib.applications.ApplicationsState\$AppEntry")
        val alertBuilder = loader.loadClass("androidx.appcompat.app.AlertDialog\$Builder")
        val fragment = loader.loadClass("androidx.fragment.app.Fragment")
        val appFilterRegistry = loader.loadClass("com.android.settings.applications.manageapplications.AppFilterRegistry")
        val fragmentActivity = fragment.getMethod("getActivity")
        val fragmentArguments = fragment.getMethod("getArguments")
        val adapterParent = field(adapter, "mManageApplications")
        val applications = field(manageApps, "mApplications")
        val storageRequests = AppListStorageRequests(loader, adapter)
        val optionsMenu = field(manageApps, "mOptionsMenu")
        val prefVisible = field(adapter, "mPrefVisible")
        val filter = field(manageApps, "mFilter")
        val filterType = field(filter.type, "mFilterType")
        val sort = field(manageApps, "mSortOrder")
        val showSystem = field(manageApps, "mShowSystem")
        val filterValues = field(appFilterRegistry, "mFilters")
        val filterInstance = method(appFilterRegistry, "getInstance")
        val listenerOuter = field(dialogListener, "this\$0")
        val sortDialog = field(adapter, "mSortByDialog")
        val viewField = field(baseViewHolder, "itemView")
        val switchField = field(viewHolder, "mSwitch")
        val labelDescription = field(appEntry, "labelDescription")
        val appInfo = field(appEntry, "info")
        val notifyData = adapter.getMethod("notifyDataSetChanged")
        // getIdentifier returns 0 for an unknown name, so check aborts install if any of these ids
        // is absent in the host package.
        val ids = listOf(
            "search_app_list_menu",
            "filter_menu",
            "order_size",
            "group_filter",
            "app_list_type",
            "app_bar",
            "switch_widget",
            "default_app_settings_layout",
        ).associateWith { name ->
            app.resources.getIdentifier(name, "id", app.packageName).also { check(it != 0) }
        }
        val searchMenuId = ids.getValue("search_app_list_menu")
        val filterMenuId = ids.getValue("filter_menu")
        // Set while the filter menu item builds its dialog.
        val shownFilterDialog = ThreadLocal<Boolean>()

        val getTitle = method(manageApps, "getTitleResId", Intent::class.java, Bundle::class.java)
        val create = method(manageApps, "onCreate", Bundle::class.java)
        val createView = method(
            manageApps,
            "onCreateView",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Bundle::class.java,
        )
        val profileFragment = loader.loadClass(PROFILE_FRAGMENT)
        val getFragments = method(profileFragment, "getFragments")
        val profileView = method(
            profileFragment.superclass,
            "onCreateView",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Bundle::class.java,
        )
        val booleanType = java.lang.Boolean.TYPE
        val appBarLayout = loader.loadClass("com.google.android.material.appbar.AppBarLayout")
        val appBarExpand = method(appBarLayout, "setExpanded", booleanType, booleanType, booleanType)
        val holderCreate = method(adapter, "onCreateViewHolder", ViewGroup::class.java, Integer.TYPE)
        val switchBind = method(adapter, "updateSwitch", viewHolder, appEntry)
        val visiblePrefs = method(adapter, "setUnvisiblePrefs", booleanType)
        val optionsBuild = method(manageApps, "updateOptionsMenu\$1")
        val optionSelected = method(manageApps, "onOptionsItemSelected", MenuItem::class.java)
        val showFilterDialog = method(alertBuilder, "setView", View::class.java)
        val dialogClick = method(dialogListener, "onClick", DialogInterface::class.java, Integer.TYPE)
        val rowClick = method(manageApps, "onClick", View::class.java)

        // A fragment belongs to this list when its activity matches.
        fun isListFragment(instance: Any?) = instance != null &&
            matches(fragmentActivity(instance) as? Activity)

        fun isTrackedAdapter(instance: Any?) =
            instance != null && adapters.containsKey(instance)

        // Logs only when setRequested returns true; false or null stays silent.
        fun skipStorageSizes(requests: AppListStorageRequests, data: Any) {
            if (requests.setRequested(data, false) == true) {
                HookEntry.log("APP_PLAYBACK_STORAGE_SCAN_SKIPPED")
            }
        }

        // For the flagged intent the title resource becomes 0 instead of the host's id; other
        // intents keep their normal title.
        hooks += ModernHook.aroundMethod(getTitle) { chain ->
            if (isAudioIntent(chain.args[0] as Intent)) 0 else chain.proceed()
        }
        // The original tab array is built first and only filtered for fragments whose activity
        // matches.
        hooks += ModernHook.aroundMethod(getFragments) { chain ->
            val listed = chain.proceed()
            if (!isListFragment(chain.thisObject)) return@aroundMethod listed
            // Drop tabs whose arguments carry profile 4.
            val kept = (listed as Array<*>).filter { fragment ->
                (fragmentArguments(fragment) as? Bundle)?.getInt("profile") != 4
            }
            // Keeps the original array when nothing was dropped or when dropping would leave no
            // tab; for example two tabs with one on profile 4 yield a new one-element array.
            if (kept.size == listed.size || kept.isEmpty()) return@aroundMethod listed
            // The new array is created with the Fragment element type so callers that expect a
            // Fragment array still accept it.
            java.lang.reflect.Array.newInstance(fragment, kept.size).also { array ->
                kept.forEachIndexed { index, item -> java.lang.reflect.Array.set(array, index, item) }
            }
        }
        // onCreateView is declared on the superclass, so the isInstance check limits this hook to
        // the profile selector.
        hooks += ModernHook.hookMethod(profileView, object : ModernHook.Callback() {
            override fun afterHookedMethod(call: ModernHook.Param) {
                if (call.hasThrowable()) return
                val fragmentInstance = call.thisObject ?: return
                // A non-null saved state means a restore, which keeps the app bar as the host left
                // it.
                if (!profileFragment.isInstance(fragmentInstance) || call.args[2] != null) return
                val activityInstance = fragmentActivity(fragmentInstance) as? Activity ?: return
                if (!matches(activityInstance)) return
                val parent = call.result as? View ?: return
                // Posting waits for the view to be laid out; the checks repeat because the
                // activity may finish before the post runs.
                parent.post {
                    if (
                        !parent.isAttachedToWindow ||
                        activityInstance.isFinishing ||
                        activityInstance.isDestroyed
                    ) return@post
                    val appBar = activityInstance.findViewById<View>(ids.getValue("app_bar"))
                    appBar?.let { appBarExpand(it, true, false, true) }
                }
            }
        })
        // Only a fresh create (null saved state) loads preferences, so a restored fragment keeps
        // its own filter and sort.
        hooks += ModernHook.hookMethod(create, object : ModernHook.Callback() {
            override fun afterHookedMethod(call: ModernHook.Param) {
                if (call.hasThrowable()) return
                val instance = call.thisObject ?: return
                if (!isListFragment(instance) || call.args[0] != null) return
                // The saved name maps to an index into the registry's filters; for example
                // DISABLED gives 7, and an unknown or missing name falls back to 4.
                val selected = FILTERS[preferences.getString("filter", "ALL")] ?: 4
                val values = filterValues.get(filterInstance.invoke(null)) as Array<*>
                filter.set(instance, values[selected])
                sort.setInt(instance, SORTS[preferences.getString("sort", "NAME")] ?: 0)
                showSystem.setBoolean(instance, preferences.getBoolean("system", false))
            }
        })
        // Hiding prefs and skipping storage sizes happen before the adapter joins the tracked set.
        hooks += ModernHook.hookMethod(createView, object : ModernHook.Callback() {
            override fun afterHookedMethod(call: ModernHook.Param) {
                if (call.hasThrowable()) return
                val instance = call.thisObject ?: return
                if (!isListFragment(instance)) return
                val data = applications.get(instance) ?: return
                prefVisible.setBoolean(data, false)
                skipStorageSizes(storageRequests, data)
                // Registering the adapter here is what enables the adapter-level hooks below.
                // Until then, isTrackedAdapter is false for it.
                adapters[data] = Unit
            }
        })
        // Tracked adapters always receive false, whatever argument the host passed.
        hooks += ModernHook.aroundMethod(visiblePrefs) { chain ->
            if (isTrackedAdapter(chain.thisObject)) chain.proceed(arrayOf(false)) else chain.proceed()
        }
        // Row view types: 4 hides the default-app layout, 5 and 9 stay as built, and every other
        // type is tagged as a switch row.
        hooks += ModernHook.hookMethod(holderCreate, object : ModernHook.Callback() {
            override fun afterHookedMethod(call: ModernHook.Param) {
                if (call.hasThrowable()) return
                val viewType = call.args[1] as Int
                if (!isTrackedAdapter(call.thisObject)) return
                val row = viewField.get(call.result ?: return) as? View ?: return
                when (viewType) {
                    4 -> row.findViewById<View>(ids.getValue("default_app_settings_layout"))
                        ?.visibility = View.GONE
                    5, 9 -> Unit
                    else -> row.setTag(ids.getValue("app_list_type"), "switch")
                }
            }
        })
        // The label description falls back to the package name, then the switch is made
        // interactive and handed to modes.bind.
        hooks += ModernHook.hookMethod(switchBind, object : ModernHook.Callback() {
            override fun afterHookedMethod(call: ModernHook.Param) {
                if (call.hasThrowable()) return
                if (!isTrackedAdapter(call.thisObject)) return
                val data = call.args[0] ?: return
                val entry = call.args[1] ?: return
                val toggle = switchField.get(data) as? CompoundButton ?: return
                val info = appInfo.get(entry) as? ApplicationInfo ?: return
                val description = labelDescription.get(entry) as? CharSequence ?: info.packageName
                toggle.isClickable = true
                toggle.isFocusable = true
                modes.bind(toggle, info, description, strings)
            }
        })
        // For the list fragment the host's row click never runs; it clicks the first visible,
        // enabled switch, the platform id first, and does nothing if neither qualifies.
        hooks += ModernHook.aroundMethod(rowClick) { chain ->
            if (!isListFragment(chain.thisObject)) return@aroundMethod chain.proceed()
            val row = chain.args[0] as View
            listOfNotNull(
                row.findViewById<CompoundButton>(android.R.id.switch_widget),
                row.findViewById<CompoundButton>(ids.getValue("switch_widget")),
            ).firstOrNull { it.isShown && it.isEnabled }?.performClick()
            null
        }
        // After the host builds its options menu, every item except search and filter is hidden.
        hooks += ModernHook.hookMethod(optionsBuild, object : ModernHook.Callback() {
            override fun afterHookedMethod(call: ModernHook.Param) {
                if (call.hasThrowable()) return
                val instance = call.thisObject ?: return
                if (!isListFragment(instance)) return
                val current = optionsMenu.get(instance) as? Menu ?: return
                repeat(current.size()) { index ->
                    val item = current.getItem(index)
                    if (item.itemId != searchMenuId && item.itemId != filterMenuId) item.isVisible = false
                }
            }
        })
        // Items other than search and filter report handled without running the host code.
        hooks += ModernHook.aroundMethod(optionSelected) { chain ->
            if (!isListFragment(chain.thisObject)) return@aroundMethod chain.proceed()
            when ((chain.args[0] as MenuItem).itemId) {
                searchMenuId -> chain.proceed()
                // The flag is cleared in finally so a throwing handler cannot leave later setView
                // calls affected.
                filterMenuId -> {
                    shownFilterDialog.set(true)
                    try {
                        chain.proceed()
                    } finally {
                        shownFilterDialog.remove()
                    }
                }
                else -> true
            }
        }
        // Sort by size is hidden only in a dialog built during the filter item that contains the
        // group filter.
        hooks += ModernHook.aroundMethod(showFilterDialog) { chain ->
            if (shownFilterDialog.get() == true) {
                val content = chain.args[0] as View
                if (content.findViewById<View>(ids.getValue("group_filter")) != null) {
                    content.findViewById<View>(ids.getValue("order_size"))?.visibility = View.GONE
                }
            }
            chain.proceed()
        }
        // Saves the owner fragment's filter, sort and system flag after any click in the sort
        // dialog.
        hooks += ModernHook.hookMethod(dialogClick, object : ModernHook.Callback() {
            override fun afterHookedMethod(call: ModernHook.Param) {
                if (call.hasThrowable()) return
                val parent = call.thisObject?.let(listenerOuter::get) ?: return
                if (!isTrackedAdapter(parent)) return
                val owner = adapterParent.get(parent)
                val selectedFilter = filterType.getInt(filter.get(owner))
                val selectedSort = sort.getInt(owner)
                // Numbers map back to names; for example filter type 31 saves INSTALLED, and a
                // number with no name saves ALL or NAME.
                preferences.edit()
                    .putString("filter", FILTERS.entries.firstOrNull { it.value == selectedFilter }?.key ?: "ALL")
                    .putString("sort", SORTS.entries.firstOrNull { it.value == selectedSort }?.key ?: "NAME")
                    .putBoolean("system", showSystem.getBoolean(owner))
                    .apply()
            }
        })

        val rebuildMethods = listOf(
            getTitle,
            getFragments,
            profileView,
            create,
            createView,
            holderCreate,
            switchBind,
            visiblePrefs,
            rowClick,
            optionsBuild,
            optionSelected,
            showFilterDialog,
            dialogClick,
        )
        // Every hooked method goes through ModernHook.deoptimize, together with the two lookups
        // below, which get no hook here.
        rebuildMethods.forEach(ModernHook::deoptimize)
        val bindHolder = method(adapter, "onBindViewHolder", baseViewHolder, Integer.TYPE)
        val optionsPrepare = method(manageApps, "onPrepareOptionsMenu", Menu::class.java)
        listOf(bindHolder, optionsPrepare).forEach(ModernHook::deoptimize)

        // An adapter counts as busy while its sort dialog is showing.
        isDialogShowing = { data -> (sortDialog.get(data) as? Dialog)?.isShowing == true }
        // Reattached adapters are accepted only if their fragment still matches; they are
        // re-registered and refreshed so switchBind binds their rows again.
        resumeAdapter = { data ->
            if (adapter.isInstance(data) &&
                isListFragment(adapterParent.get(data))
            ) {
                skipStorageSizes(storageRequests, data)
                adapters[data] = Unit
                notifyData.invoke(data)
            }
        }
        // Each time a matching activity resumes, modes.refresh runs.
        lifecycle = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (matches(activity)) modes.refresh()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        }.also(app::registerActivityLifecycleCallbacks)
    }

    /**
     * Ready only when modes agrees and no tracked adapter has its sort dialog open; with
     * isDialogShowing null the dialog check passes.
     */
    fun readyForHotReload(): Boolean =
        modes.readyForHotReload() && adapters.keys.none { isDialogShowing?.invoke(it) == true }

    /**
     * Weak references let a caller hold the list without keeping adapters alive.
     */
    fun liveState(): List<WeakReference<Any>> = adapters.keys.map(::WeakReference)

    /**
     * Null values are ignored, and after close resumeAdapter is null so nothing is reattached.
     */
    fun reattach(value: Any?) {
        value?.let { resumeAdapter?.invoke(it) }
    }

    /**
     * Hooks are removed newest first, then callbacks, modes and tracked adapters are released.
     */
    fun close() {
        hooks.asReversed().forEach { it.unhook() }
        hooks.clear()
        lifecycle?.let(app::unregisterActivityLifecycleCallbacks)
        lifecycle = null
        modes.close()
        adapters.clear()
        resumeAdapter = null
        isDialogShowing = null
    }

    /**
     * getDeclaredMethod sees only members declared on that exact class, not inherited ones.
     */
    private fun method(cls: Class<*>, name: String, vararg params: Class<*>) =
        cls.getDeclaredMethod(name, *params).apply { isAccessible = true }

    private fun field(cls: Class<*>, name: String) =
        cls.getDeclaredField(name).apply { isAccessible = true }

    companion object {
        const val SUB_SETTINGS = "com.android.settings.SubSettings"
        const val SHOW_FRAGMENT = ":settings:show_fragment"
        const val PROFILE_FRAGMENT =
            "com.android.settings.dashboard.profileselector.ProfileSelectManageApplications"
        const val ADAPTER =
            "com.android.settings.applications.manageapplications.ManageApplications\$ApplicationsAdapter"
        const val KEY = "oneui_mods_app_playback"
        /**
         * Filter numbers serve both as indexes into the registry's filters and as the mFilterType
         * values compared on save.
         */
        private val FILTERS = mapOf("ALL" to 4, "ENABLED" to 5, "DISABLED" to 7, "INSTALLED" to 31)
        private val SORTS = mapOf("NAME" to 0, "LAST_USED" to 2, "LAST_UPDATED" to 3)

        /**
         * All three must hold: SubSettings as target, the KEY extra set to true, and the profile
         * selector named as the fragment.
         */
        fun isAudioIntent(intent: Intent) = intent.component?.className == SUB_SETTINGS &&
            intent.getBooleanExtra(KEY, false) &&
            intent.getStringExtra(SHOW_FRAGMENT) == PROFILE_FRAGMENT
    }
}
