/*
 * Confirms by reflection that the classes a given class loader serves still have the exact fields
 * and methods each Settings feature relies on, failing with an exception as soon as anything
 * differs. Each public function names the classes and JVM member descriptors for one feature and
 * hands them to verifyOwners, which loads each class and compares the expected strings against a
 * set built from that class's own declared members. The functions share no state and can be called
 * in any order. All but appsFilterConfirmation return nothing on success; appsFilterConfirmation
 * also returns the one listener class that passed.
 */
package net.renvezo.galaxysettingstools

import android.content.DialogInterface

import java.lang.reflect.Modifier

/**
 * Stateless holder, so every check re-reads the loader's classes on each call.
 */
object SettingsFeatureContracts {
    /**
     * Expression body returns the Unit from verifyOwners, so callers only learn success through
     * the absence of an exception.
     */
    fun appsFilter(loader: ClassLoader) =
        loader.verifyOwners(
            owner("com.android.settings.applications.manageapplications.ManageApplications", "mListType:I"),
            owner(
                "com.android.settings.applications.manageapplications.ManageApplications\$ApplicationsAdapter",
                "mManageApplications:Lcom/android/settings/applications/manageapplications/ManageApplications;",
                "rebuild()V",
            ),
        )

    /**
     * Picks the dialog click listener nested in the given adapter class, trying the suffixes $6
     * and $7 and requiring exactly one to fit.
     */
    fun appsFilterConfirmation(
        loader: ClassLoader,
        adapter: Class<*>,
    ): Class<*> {
        val matches =
            listOf("\$6", "\$7").mapNotNull { suffix ->
                val className = adapter.name + suffix
                // Any failure, whether the class is missing or a member does not match, turns into
                // null here, so a bad candidate is dropped instead of aborting the search.
                runCatching {
                    loader.verifyOwners(
                        owner(
                            className,
                            "this\$0:Lcom/android/settings/applications/manageapplications/ManageApplications\$ApplicationsAdapter;",
                            "val\$isSystemSwitch:Landroidx/appcompat/widget/SwitchCompat;",
                            "onClick(Landroid/content/DialogInterface;I)V",
                        ),
                    )
                    // A class can have the right members yet still be discarded if it does not
                    // implement DialogInterface.OnClickListener.
                    loader.loadClass(className)
                        .takeIf { candidate ->
                            DialogInterface.OnClickListener::class.java.isAssignableFrom(candidate)
                        }
                }.getOrNull()
            }

        // Zero matches and two matches both fail; for example, if only $7 passes, matches.size is
        // 1 and $7 is returned.
        check(matches.size == 1) { "Apps confirmation listener matches: ${matches.size}" }
        return matches.single()
    }

    fun installerFilter(loader: ClassLoader) {
        // loadClass and getDeclaredField throw their own reflection exceptions before any check
        // runs if the class or field is absent.
        val appFilter = loader.loadClass("com.android.settingslib.applications.ApplicationsState\$AppFilter")
        val state = loader.loadClass("com.android.settingslib.applications.ApplicationsState")
        val field = state.getDeclaredField("FILTER_INSTALLED_APP_BY_USER")
        // Tests the field's declared type, not the object stored in it, and requires the field to
        // be static.
        check(Modifier.isStatic(field.modifiers) && appFilter.isAssignableFrom(field.type)) {
            "Installed app filter type does not match: ${field.type.name}"
        }
        // Narrows further to exactly the nested classes $8 or $9 of ApplicationsState; any other
        // implementation is rejected by name.
        check(
            field.type.name in setOf(
                "com.android.settingslib.applications.ApplicationsState\$8",
                "com.android.settingslib.applications.ApplicationsState\$9",
            ),
        ) { "Unrecognized installed app filter: ${field.type.name}" }
        loader.verifyOwners(
            owner(
                "com.android.settingslib.applications.ApplicationsState\$30",
                "\$r8\$classId:I",
                "mUnknownSourcePackageInfos:Ljava/lang/Object;",
                "mUnknownSourcePackageNames:Ljava/lang/Object;",
                "filterApp(Lcom/android/settingslib/applications/ApplicationsState\$AppEntry;)Z",
            ),
            owner(
                "com.android.settings.applications.manageapplications.AppFilterItem",
                "mFilter:Lcom/android/settingslib/applications/ApplicationsState\$AppFilter;",
            ),
            owner(
                "com.android.settings.applications.manageapplications.ManageApplications\$ApplicationsAdapter",
                "mAppFilter:Lcom/android/settings/applications/manageapplications/AppFilterItem;",
                "mCompositeFilter:Lcom/android/settingslib/applications/ApplicationsState\$AppFilter;",
            ),
        )
    }

    /**
     * Checks the fragment, adapter, state and session members used to hold back app loading,
     * including private flags such as mResumed and mHasReceivedLoadEntries.
     */
    fun storageDeferral(loader: ClassLoader) {
        loader.verifyOwners(
            owner(
                "com.android.settings.applications.manageapplications.ManageApplications",
                "mListType:I",
                "onCreateView(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;",
                "mApplications:Lcom/android/settings/applications/manageapplications/ManageApplications\$ApplicationsAdapter;",
            ),
            owner(
                "com.android.settings.applications.manageapplications.ManageApplications\$ApplicationsAdapter",
                "mContext:Landroidx/fragment/app/FragmentActivity;",
                "mLastSortMode:I",
                "mResumed:Z",
                "mHasReceivedLoadEntries:Z",
                "mLoadingViewController:Lcom/android/settings/widget/LoadingViewController;",
                "mSession:Lcom/android/settingslib/applications/ApplicationsState\$Session;",
                "mState:Lcom/android/settingslib/applications/ApplicationsState;",
                "getItemCount()I",
                "resume(I)V",
                "onRebuildComplete(Ljava/util/ArrayList;)V",
                "updateLoading()V",
            ),
            owner(
                "com.android.settingslib.applications.ApplicationsState",
                "mEntriesMap:Landroid/util/SparseArray;",
                "mBackgroundHandler:Lcom/android/settingslib/applications/ApplicationsState\$BackgroundHandler;",
            ),
            owner(
                "com.android.settingslib.applications.ApplicationsState\$Session",
                "mFlags:I",
                "mCallbacks:Lcom/android/settingslib/applications/ApplicationsState\$Callbacks;",
                "onPause()V",
            ),
        )
    }

    fun navigation(loader: ClassLoader) {
        loader.verifyOwners(
            owner(
                "com.samsung.android.settings.navigationbar.NavigationBarGesturePreference",
                "mNavBarRadioBtn:Landroid/widget/RadioButton;",
                "mNavBarOverlayInteractor:Lcom/samsung/android/settings/navigationbar/NavigationBarOverlayInteractor;",
                "setGestureMode()V",
            ),
            owner(
                "com.samsung.android.settings.navigationbar.NavigationBarGesturePreference\$2",
                "this\$0:Lcom/samsung/android/settings/navigationbar/NavigationBarGesturePreference;",
                "onCheckedChanged(Landroid/widget/CompoundButton;Z)V",
            ),
        )
    }

    fun nightMode(loader: ClassLoader) {
        loader.verifyOwners(
            owner(
                "com.samsung.android.settings.display.controller.SecDarkModePreferenceController",
                "getSelectedValue()Ljava/lang/String;",
                "isDarkModeScheduled()Z",
            ),
            owner(
                "com.samsung.android.settings.display.controller.SecDarkModePreferenceController\$1",
                "run()V",
                "val\$uiModeManager:Landroid/app/UiModeManager;",
                "val\$value:I",
            ),
            owner(
                "com.samsung.android.settings.widget.SecHorizontalRadioPreference",
                "mViewBoundListener:Lcom/samsung/android/settings/display/controller/SecDarkModePreferenceController\$\$ExternalSyntheticLambda0;",
                "mCurrentValue:Landroidx/lifecycle/MutableLiveData;",
            ),
            owner(
                "com.samsung.android.settings.widget.SecHorizontalRadioPreference\$\$ExternalSyntheticLambda2",
                "onClick(Landroid/view/View;)V",
                "f\$0:Lcom/samsung/android/settings/widget/SecHorizontalRadioPreference;",
                "f\$1:Ljava/lang/String;",
            ),
        )
    }

    /**
     * The AppInfoData owner lists no members, so it only checks that the class loads.
     */
    fun cameraCutout(loader: ClassLoader) {
        loader.verifyOwners(
            owner("com.samsung.android.settings.display.CameraCutoutFragment", "mPackageListTemp:Ljava/util/List;"),
            owner(
                "com.samsung.android.settings.display.CameraCutoutFragment\$3",
                "this\$0:Lcom/samsung/android/settings/display/CameraCutoutFragment;",
                "loadAppsList()Ljava/util/List;",
                "onPostExecute(Ljava/lang/Object;)V",
            ),
            owner("androidx.picker.model.AppInfoData"),
            owner("androidx.picker.model.AppData\$ListAppDataBuilder", "build()Landroidx/picker/model/AppInfoData;"),
        )
    }

    /**
     * name is a binary class name using $ for nesting; members are descriptors such as
     * "rebuild()V" or "mListType:I".
     */
    private data class Owner(val name: String, val members: List<String>)

    /**
     * Wraps the vararg into a List so Owner can be a plain data class.
     */
    private fun owner(
        name: String,
        vararg members: String,
    ): Owner = Owner(name, members.toList())

    // Fails when any expected member descriptor is absent from the declared members of its class.
    private fun ClassLoader.verifyOwners(vararg owners: Owner) {
        /**
         * Owners are checked in the order given, and the first failing one stops the rest.
         */
        owners.forEach { owner ->
            val loadedClass = loadClass(owner.name)
            // Only declared members are collected, so inherited fields and methods never count,
            // and constructors are absent because declaredMethods excludes them.
            val available = mutableSetOf<String>()
            loadedClass.declaredFields.forEach { field ->
                val staticMarker = if (Modifier.isStatic(field.modifiers)) "static " else ""
                available += "$staticMarker${field.name}:${field.type.descriptorString()}"
            }
            loadedClass.declaredMethods.forEach { method ->
                val staticMarker = if (Modifier.isStatic(method.modifiers)) "static " else ""
                // For onClick(DialogInterface, int) returning void this yields
                // "onClick(Landroid/content/DialogInterface;I)V", with parameter descriptors
                // joined without separators.
                val parameters = method.parameterTypes.joinToString("") { it.descriptorString() }
                available += "$staticMarker${method.name}($parameters)${method.returnType.descriptorString()}"
            }
            // Only the first absent member is reported, even when several are missing.
            val missing = owner.members.firstOrNull { it !in available }
            check(missing == null) { "${owner.name} member does not match: $missing" }
        }
    }
}
