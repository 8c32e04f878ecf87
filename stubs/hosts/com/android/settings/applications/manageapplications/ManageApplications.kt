// Stand-in for Settings' apps list: the ManageApplications fragment and its ApplicationsAdapter, with
// the members the module looks up, hooks or checks. Hooked methods run through the Xposed stand-in;
// the bodies do what the list needs: filter, sort, rebuild, loading view, rows with a switch.
package com.android.settings.applications.manageapplications

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.settings.R
import com.android.settings.widget.LoadingViewController
import com.android.settingslib.applications.ApplicationsState
import hosts.hooked

class ManageApplications : Fragment() {
    private var mListType = 0
    private var mApplications: ApplicationsAdapter? = null
    private var mOptionsMenu: Menu? = null
    private var mFilter: AppFilterItem? = null
    private var mSortOrder = 0
    private var mShowSystem = false
    var detailsOpened = 0

    val adapter: ApplicationsAdapter get() = mApplications!!
    val filterType: Int get() = mFilter!!.mFilterType
    val sortOrder: Int get() = mSortOrder

    fun getTitleResId(intent: Intent, args: Bundle?): Int =
        hooked(ManageApplications::class.java, "getTitleResId", this, intent, args) { R.string.all_apps } as Int

    override fun onCreate(savedInstanceState: Bundle?) {
        hooked(ManageApplications::class.java, "onCreate", this, savedInstanceState) {
            mListType = getArguments()?.getInt("list_type") ?: 0
            mFilter = AppFilterRegistry.getInstance().get(4)
            mSortOrder = 0
        }
    }

    /**
     * Builds the whole view tree in code, where Settings inflates a layout resource.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        hooked(ManageApplications::class.java, "onCreateView", this, inflater, container, savedInstanceState) {
            val activity = getActivity()!!
            val list = RecyclerView(activity)
            val loading = TextView(activity)
            val empty = TextView(activity)
            val body = FrameLayout(activity).apply {
                addView(list)
                addView(loading)
                addView(empty)
            }
            mApplications = ApplicationsAdapter(
                ApplicationsState.getInstance(activity.application),
                this,
                activity,
                LoadingViewController(loading, list, empty),
                mFilter!!,
            )
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(body)
            }
        } as View?

    override fun onResume() {
        mApplications?.resume(mSortOrder)
    }

    fun onCreateOptionsMenu(menu: Menu) {
        mOptionsMenu = menu
        for (id in listOf(R.id.search_app_list_menu, R.id.filter_menu, R.id.sort_order_size, R.id.show_system)) {
            menu.add(Menu.NONE, id, Menu.NONE, id.toString())
        }
        `updateOptionsMenu$1`()
    }

    fun onPrepareOptionsMenu(menu: Menu) {
        `updateOptionsMenu$1`()
    }

    fun `updateOptionsMenu$1`() {
        hooked(ManageApplications::class.java, "updateOptionsMenu\$1", this) {
            mOptionsMenu?.let { menu -> repeat(menu.size()) { menu.getItem(it).isVisible = true } }
        }
    }

    fun onOptionsItemSelected(item: MenuItem): Boolean =
        hooked(ManageApplications::class.java, "onOptionsItemSelected", this, item) { args ->
            when ((args[0] as MenuItem).itemId) {
                R.id.filter_menu -> true.also { adapter.showFilterDialog() }
                R.id.sort_order_size -> true.also {
                    mSortOrder = SORT_SIZE
                    adapter.rebuild()
                }
                else -> false
            }
        } as Boolean

    /** A tap on an app row opens its details. */
    fun onClick(view: View) {
        hooked(ManageApplications::class.java, "onClick", this, view) { detailsOpened++ }
    }

    class ApplicationsAdapter(
        private val mState: ApplicationsState,
        private val mManageApplications: ManageApplications,
        private val mContext: FragmentActivity,
        private val mLoadingViewController: LoadingViewController,
        private var mAppFilter: AppFilterItem,
    ) : RecyclerView.Adapter<ApplicationViewHolder>(), ApplicationsState.Callbacks {
        private val mSession = mState.newSession(this)
        private var mLastSortMode = -1
        private var mResumed = false
        private var mHasReceivedLoadEntries = false
        private var mPrefVisible = true
        private var mSortByDialog: Dialog? = null
        private var mCompositeFilter: ApplicationsState.AppFilter? = null
        private var entries = ArrayList<ApplicationsState.AppEntry>()

        /** The filter each rebuild ran with. */
        val rebuilds = ArrayList<ApplicationsState.AppFilter>()
        val session get() = mSession
        val shown: List<ApplicationsState.AppEntry> get() = entries
        var unvisiblePrefs = false
            private set

        fun setFilters(item: AppFilterItem, composite: ApplicationsState.AppFilter?) {
            mAppFilter = item
            mCompositeFilter = composite
        }

        val compositeFilter get() = mCompositeFilter

        fun resume(sort: Int) {
            hooked(ApplicationsAdapter::class.java, "resume", this, sort) { args ->
                mResumed = true
                mLastSortMode = args[0] as Int
                mHasReceivedLoadEntries = true
                rebuild()
            }
        }

        fun pause() {
            mResumed = false
            mSession.onPause()
        }

        fun rebuild() {
            hooked(ApplicationsAdapter::class.java, "rebuild", this) {
                val filter = mCompositeFilter ?: mAppFilter.mFilter
                rebuilds += filter
                mLastSortMode = mManageApplications.sortOrder
                mSession.rebuild(filter)
            }
        }

        override fun onRebuildComplete(apps: ArrayList<ApplicationsState.AppEntry>) {
            hooked(ApplicationsAdapter::class.java, "onRebuildComplete", this, apps) { args ->
                @Suppress("UNCHECKED_CAST")
                entries = args[0] as ArrayList<ApplicationsState.AppEntry>
                notifyDataSetChanged()
                updateLoading()
            }
        }

        fun updateLoading() {
            hooked(ApplicationsAdapter::class.java, "updateLoading", this) {
                if (entries.isEmpty()) mLoadingViewController.showEmpty()
                else mLoadingViewController.handleLoadingContainer(mHasReceivedLoadEntries, false, false)
            }
        }

        override fun getItemCount(): Int = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApplicationViewHolder =
            hooked(ApplicationsAdapter::class.java, "onCreateViewHolder", this, parent, viewType) {
                val toggle = Switch(mContext).apply { id = android.R.id.switch_widget }
                val row = LinearLayout(mContext).apply {
                    addView(TextView(mContext))
                    addView(FrameLayout(mContext).apply { id = R.id.default_app_settings_layout })
                    addView(toggle)
                    setOnClickListener(mManageApplications::onClick)
                }
                ApplicationViewHolder(row, toggle)
            } as ApplicationViewHolder

        override fun onBindViewHolder(holder: ApplicationViewHolder, position: Int) {
            updateSwitch(holder, entries[position])
        }

        fun updateSwitch(holder: ApplicationViewHolder, entry: ApplicationsState.AppEntry) {
            // Always unchecks the switch whatever the entry, where Settings sets it from the
            // entry's state.
            hooked(ApplicationsAdapter::class.java, "updateSwitch", this, holder, entry) { args ->
                (args[0] as ApplicationViewHolder).mSwitch.isChecked = false
            }
        }

        fun setUnvisiblePrefs(unvisible: Boolean) {
            hooked(ApplicationsAdapter::class.java, "setUnvisiblePrefs", this, unvisible) { args ->
                unvisiblePrefs = args[0] as Boolean
            }
        }

        fun showFilterDialog() {
            val content = LinearLayout(mContext).apply {
                addView(LinearLayout(mContext).apply { id = R.id.group_filter })
                addView(LinearLayout(mContext).apply { id = R.id.order_size })
            }
            mSortByDialog = AlertDialog.Builder(mContext).setView(content).show()
        }

        /** Applies what the sort and filter dialog chose; each change rebuilds the list. */
        fun applySelection(filterType: Int, sort: Int, showSystem: Boolean) {
            mManageApplications.mFilter = AppFilterRegistry.getInstance().get(filterType)
            mAppFilter = mManageApplications.mFilter!!
            rebuild()
            mManageApplications.mSortOrder = sort
            rebuild()
            mManageApplications.mShowSystem = showSystem
            rebuild()
        }

        /** The OK listener of the sort and filter dialog: `which` packs the filter type and sort. */
        class `6`(
            @JvmField val `this$0`: ApplicationsAdapter,
            @JvmField val `val$isSystemSwitch`: SwitchCompat,
        ) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                hooked(`6`::class.java, "onClick", this, dialog, which) { args ->
                    `this$0`.applySelection((args[1] as Int) / 10, (args[1] as Int) % 10, `val$isSystemSwitch`.isChecked)
                }
            }
        }
    }

    companion object {
        const val SORT_SIZE = 1
    }
}
