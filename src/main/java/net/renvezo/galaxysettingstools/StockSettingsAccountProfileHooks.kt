/*
 * Moves the account row's profile lookup in Settings off the main thread. The hooked
 * updatePreference starts a query on the app's background helper instead of running stock code. It
 * then posts the result to the main handler and calls updatePreference again, while the
 * account-exists and profile-query hooks answer from the cached result. onStart and onStop keep
 * one session per controller in a weak map, touched only on the main looper. close stops pending
 * results from ever being applied.
 */
package net.renvezo.galaxysettingstools

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Trace

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.WeakHashMap
import java.util.concurrent.Future

import net.renvezo.galaxysettingstools.compat.DexSymbols
import net.renvezo.galaxysettingstools.compat.compatibleDeclaredField
import net.renvezo.galaxysettingstools.compat.compatibleDeclaredMethod

/**
 * Every field below is read and written only on the looper of main, so no locking is used.
 */
internal class StockSettingsAccountProfileHooks(
    private val main: Handler,
) {
    /**
     * task is non-null while a background query is pending. refresh records that another update
     * arrived meanwhile, so the result is thrown away and a new query runs.
     */
    private class Session(
        var task: Future<*>? = null,
        var refresh: Boolean = false,
    )

    /**
     * Snapshot of the account list, plus the title, summary and icon left on a separate controller
     * after its profile query ran.
     */
    private class Profile(
        val accounts: Array<Account>,
        val title: String?,
        val summary: String?,
        val icon: Drawable?,
    )

    /**
     * Marks the one controller whose nested updatePreference is being replayed. A null profile
     * means the query failed or the accounts changed, so the query hooks fall through to stock
     * code.
     */
    private class ApplyingProfile(
        val owner: Any,
        val profile: Profile?,
    )

    /**
     * Non-null only around the replayed updatePreference call in the posted block, and reset in
     * its finally.
     */
    private var applying: ApplyingProfile? = null
    /**
     * Weak keys let a controller that never reaches onStop be collected. Its stale results are
     * then dropped by the identity check in the posted block.
     */
    private val sessions = WeakHashMap<Any, Session>()
    private var closed = false

    /**
     * cancel(false) does not interrupt a running query. Its posted block still runs but returns
     * early because closed is set. The hooks stay installed and simply pass through.
     */
    fun close() {
        closed = true
        sessions.values.forEach { it.task?.cancel(false) }
        sessions.clear()
    }

    /**
     * Resolves every member and type first, then installs hooks one by one. Any exception,
     * including a failed check, unhooks the ones already added and returns false.
     */
    fun install(loader: ClassLoader): Boolean {
        val handles = ArrayList<ModernHook.Handle>()
        return try {
            val controller = DexSymbols.findClass(
                "com.samsung.android.settings.homepage." +
                    "TopLevelSamsungAccountPreferenceController",
                false,
                loader,
            )
            val abstractController = DexSymbols.findClass(
                "com.android.settingslib.core.AbstractPreferenceController",
                false,
                loader,
            )
            val context = abstractController.compatibleDeclaredField("mContext")
                .apply { isAccessible = true }
            val preference = controller.compatibleDeclaredField("mPreference")
                .apply { isAccessible = true }
            val icon = controller.compatibleDeclaredField("mIcon")
                .apply { isAccessible = true }
            val title = controller.compatibleDeclaredField("mTitle")
                .apply { isAccessible = true }
            val summary = controller.compatibleDeclaredField("mSummary")
                .apply { isAccessible = true }
            val updatePreference = controller.compatibleDeclaredMethod("updatePreference")
                .apply { isAccessible = true }
            val accountsExists = controller.compatibleDeclaredMethod(
                "samsungAccountExists",
                Context::class.java,
            )
            val profileQuery = controller.compatibleDeclaredMethod(
                "getSamsungAccountProfile",
                Context::class.java,
            )
            profileQuery.isAccessible = true
            val constructor = controller.getDeclaredConstructor(
                Context::class.java,
                String::class.java,
            )
            val threadHelper = DexSymbols.findClass(
                "com.android.settingslib.utils.ThreadUtils",
                false,
                loader,
            )
            val runBackground = threadHelper.compatibleDeclaredMethod(
                "postOnBackgroundThread",
                Runnable::class.java,
            )
            val preferenceClass = DexSymbols.findClass(
                "androidx.preference.Preference",
                false,
                loader,
            )
            val mdeBindingClass = DexSymbols.findClass(
                "com.samsung.android.settings.mde.MDEServiceBindingManager",
                false,
                loader,
            )
            val callbackHandlerClass = DexSymbols.findClass(
                "com.samsung.android.settings.mde.MDEServiceBindingManager\$CallbackHandler",
                false,
                loader,
            )
            // The return type must be a Future so that sessions can cancel their pending query.
            check(
                context.type == Context::class.java &&
                    icon.type == Drawable::class.java &&
                    title.type == String::class.java &&
                    summary.type == String::class.java &&
                    Future::class.java.isAssignableFrom(runBackground.returnType),
            )
            // Every caller of updatePreference must stay un-inlined so the hooks below are reached.
            val rawMethods = listOf(
                updatePreference,
                controller.compatibleDeclaredMethod("updateState", preferenceClass),
                controller.compatibleDeclaredMethod(
                    "lambda\$getProfileDataObserver\$1",
                ),
                controller.compatibleDeclaredMethod(
                    "-\$\$Nest\$mupdatePreference",
                    controller,
                ),
                mdeBindingClass.compatibleDeclaredMethod("deleteSuggestions"),
                callbackHandlerClass.compatibleDeclaredMethod(
                    "handleMessage",
                    Message::class.java,
                ),
            )
            // If any of these callers cannot be deoptimized, check throws and install fails before
            // any hook exists.
            check(rawMethods.all { ModernHook.deoptimize(it) }) {
                "Stock account query may be inlined"
            }

            // Without a session, the updatePreference hook runs stock code synchronously.
            handles += ModernHook.aroundMethod(
                controller.compatibleDeclaredMethod("onStart"),
            ) { chain ->
                chain.thisObject?.let { controller ->
                    if (onMain()) {
                        sessions.getOrPut(controller) { Session() }
                    }
                }
                chain.proceed()
            }
            handles += ModernHook.aroundMethod(
                controller.compatibleDeclaredMethod("onStop"),
            ) { chain ->
                if (onMain()) {
                    // Removing the session makes any result still in flight fail the
                    // sessions[owner] check.
                    sessions.remove(chain.thisObject)?.task?.cancel(false)
                }
                chain.proceed()
            }
            // During a replay with accounts, the answer comes from the snapshot: for example, one
            // cached account gives true without calling AccountManager on main. A null profile
            // falls back to the stock method.
            handles += ModernHook.aroundMethod(accountsExists) { chain ->
                if (!onMain()) {
                    return@aroundMethod chain.proceed()
                }
                (applying?.takeIf { it.owner === chain.thisObject }
                    ?.profile?.accounts?.isNotEmpty()
                    ?: return@aroundMethod chain.proceed())
            }
            // During a replay, the cached values are copied into the live controller's fields and
            // the stock query is skipped. A null icon leaves the existing mIcon in place.
            handles += ModernHook.aroundMethod(profileQuery) { chain ->
                if (!onMain()) {
                    return@aroundMethod chain.proceed()
                }
                val profile =
                    applying?.takeIf { it.owner === chain.thisObject }?.profile
                        ?: return@aroundMethod chain.proceed()
                title.set(chain.thisObject, profile.title)
                summary.set(chain.thisObject, profile.summary)
                profile.icon?.let { icon.set(chain.thisObject, it) }
                null
            }
            handles += ModernHook.aroundMethod(updatePreference) { chain ->
                val self = chain.thisObject
                    ?: return@aroundMethod chain.proceed()
                // A nested call from the replay itself must run stock code, otherwise it would
                // start yet another query.
                if (!onMain() || closed || applying?.owner === self) {
                    return@aroundMethod chain.proceed()
                }
                val session = sessions[self]
                    ?: return@aroundMethod chain.proceed()
                val target = preference.get(self)
                    ?: return@aroundMethod chain.proceed()
                val context = context.get(self) as? Context
                    ?: return@aroundMethod chain.proceed()
                // Calls that arrive while a query is pending are merged into one later refresh.
                if (session.task != null) {
                    session.refresh = true
                    return@aroundMethod null
                }
                // Weak references keep the queued runnable from holding the controller or its
                // preference alive.
                val controllerReference = WeakReference(self)
                val preferenceReference = WeakReference(target)
                // Copied so that a configuration change made during the query can be detected with
                // equals.
                val expected = Configuration(context.resources.configuration)
                // Querying a fresh instance keeps background writes away from the live
                // controller's title, summary and icon.
                val queryObject = constructor.newInstance(
                    context,
                    "top_level_samsung_account",
                )
                val backgroundQuery = Runnable {
                    val queried = try {
                        trace("OneUI Settings stock account profile query") {
                            // With no accounts, the profile query is skipped and the fresh
                            // instance's fields are used as they are.
                            val accounts = accounts(context)
                            if (accounts.isNotEmpty()) {
                                profileQuery.invoke(queryObject, context)
                            }
                            Profile(
                                accounts,
                                title.get(queryObject) as? String,
                                summary.get(queryObject) as? String,
                                icon.get(queryObject) as? Drawable,
                            )
                        }
                    } catch (error: Exception) {
                        // A failed query yields a null profile, so the replay runs stock code.
                        HookEntry.log(
                            "STOCK_SETTINGS_ACCOUNT_QUERY_FAILED " +
                                error.javaClass.simpleName,
                        )
                        null
                    }
                    // Checks run in order: closed, the controller was collected, then the session
                    // was replaced by a later onStop and onStart.
                    main.post {
                        if (closed) {
                            return@post
                        }
                        val owner = controllerReference.get()
                            ?: return@post
                        if (sessions[owner] !== session) {
                            return@post
                        }
                        // Cleared first so that the refresh path below starts a new query through
                        // the hook instead of being merged again.
                        session.task = null
                        try {
                            val current = preferenceReference.get()
                            val unchanged =
                                current != null &&
                                    current === preference.get(owner) &&
                                    expected == context.resources.configuration
                            // If the preference object or configuration changed, or a refresh was
                            // requested, the result is discarded and updatePreference runs again,
                            // queuing a new query.
                            if (session.refresh || !unchanged) {
                                session.refresh = false
                                updatePreference.invoke(owner)
                                return@post
                            }
                            // Drop the queried profile if the accounts changed meanwhile.
                            val snapshot =
                                queried?.takeIf {
                                    try {
                                        it.accounts.contentEquals(accounts(context))
                                    } catch (error: Exception) {
                                        false
                                    }
                                }
                            // The nested hooks identify the replay by this owner.
                            applying = ApplyingProfile(owner, snapshot)
                            trace("OneUI Settings apply account profile") {
                                updatePreference.invoke(owner)
                            }
                        } catch (error: Exception) {
                            HookEntry.log(
                                "STOCK_SETTINGS_ACCOUNT_APPLY_FAILED " +
                                    error.javaClass.simpleName,
                            )
                        } finally {
                            // Reset even when the replay throws, so later calls are not treated as
                            // replays.
                            applying = null
                        }
                    }
                }
                (
                    try {
                        // If the helper throws or returns something that is not a Future, task
                        // stays null and the stock update runs now.
                        runBackground.invoke(null, backgroundQuery) as? Future<*>
                    } catch (error: Exception) {
                        null
                    }
                    )
                    ?.also { session.task = it }
                    ?: return@aroundMethod chain.proceed()
                // Skips the stock update for now; it is replayed later from the posted block.
                null
            }
            HookEntry.log("STOCK_SETTINGS_ACCOUNT_PROFILE_WORKER_READY")
            true
        } catch (error: Exception) {
            // Removed in reverse order of installation.
            handles.asReversed().forEach { it.unhook() }
            HookEntry.log(
                "STOCK_SETTINGS_ACCOUNT_PROFILE_WORKER_UNAVAILABLE " +
                    error.javaClass.simpleName,
            )
            false
        }
    }

    /**
     * On a thread without a looper, myLooper is null, so this is false.
     */
    private fun onMain() = Looper.myLooper() === main.looper

    /**
     * Only accounts of this one type are counted, and both the query and the snapshot check use
     * the same lookup.
     */
    private fun accounts(context: Context): Array<Account> =
        AccountManager.get(context)
            .getAccountsByType("com.osp.app.signin")

    /**
     * When tracing is off, begin and end are skipped. endSection sits in finally so sections stay
     * balanced even when block throws.
     */
    private inline fun <T> trace(name: String, block: () -> T): T =
        if (!Trace.isEnabled()) {
            block()
        } else {
            Trace.beginSection(name)
            try {
                block()
            } finally {
                Trace.endSection()
            }
        }
}
