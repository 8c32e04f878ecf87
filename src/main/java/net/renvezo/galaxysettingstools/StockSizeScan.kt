/*
 * Fills the size fields of settingslib app entries from StorageStatsManager. missing() picks
 * entries whose size is unknown or stale. launch() queries each one on a single shared background
 * HandlerThread and posts each result to the main thread. There the entry fields are written while
 * holding the state's entries map, or this object when there is none. A Job's cancelled flag stops
 * both the worker loop and any pending main-thread writes. close() quits the thread, and worker()
 * starts a new one on the next launch.
 */
package net.renvezo.galaxysettingstools

import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.os.UserHandle
import android.text.format.Formatter
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads app sizes for the apps list in place of the settingslib size scan. Construction fails when
 * the host lacks a member this needs.
 */
internal class StockSizeScan(loader: ClassLoader, adapter: Class<*>) {
    class Row(val info: ApplicationInfo, val entry: Any)

    /**
     * Setting cancelled stops a launched scan; it is checked before each query, before each
     * main-thread write and before onFinished.
     */
    class Job {
        val cancelled = AtomicBoolean()
    }

    private val stateType = loader.loadClass("com.android.settingslib.applications.ApplicationsState")
    private val entryType = loader.loadClass("${stateType.name}\$AppEntry")
    private val state = field(adapter, "mState")
    private val context = field(adapter, "mContext")
    private val entriesMap = field(stateType, "mEntriesMap")
    private val info = field(entryType, "info")
    private val size = field(entryType, "size")
    private val sizeStr = field(entryType, "sizeStr")
    private val internalSize = field(entryType, "internalSize")
    private val internalSizeStr = field(entryType, "internalSizeStr")
    private val externalSize = field(entryType, "externalSize")
    private val externalSizeStr = field(entryType, "externalSizeStr")
    private val sizeStale = field(entryType, "sizeStale")
    private val sizeLoadStart = field(entryType, "sizeLoadStart")
    private val main = Handler(Looper.getMainLooper())
    private var thread: HandlerThread? = null

    /** Rows whose size is unknown or stale, leaving out apps already tried. */
    fun missing(adapter: Any, entries: List<*>, attempted: Set<ApplicationInfo>): List<Row> =
        entries.mapNotNull { entry ->
            if (!entryType.isInstance(entry)) return@mapNotNull null
            val app = info.get(entry) as? ApplicationInfo ?: return@mapNotNull null
            Row(app, entry!!).takeIf {
                // SIZE_UNKNOWN is -1. An app in attempted is left out even while its size is still
                // unknown, so rows already tried, including failed reads, are not returned again.
                app !in attempted && (size.getLong(entry) == SIZE_UNKNOWN || sizeStale.getBoolean(entry))
            }
        }

    /**
     * Reads each row's size off the main thread and writes it on the main thread; onOkFirst follows
     * the first size written, onFinished the last row. A cancelled job calls back no more.
     */
    fun launch(adapter: Any, rows: List<Row>, onOkFirst: (Job) -> Unit, onFinished: (Job) -> Unit): Job {
        val job = Job()
        val host = context.get(adapter) as Context
        val stats = checkNotNull(host.getSystemService(StorageStatsManager::class.java))
        // Falls back to this object when the state or its map is null, so the writes still hold
        // some lock.
        val lock = state.get(adapter)?.let(entriesMap::get) ?: this
        // Read and written only on the main thread, so onOkFirst runs at most once per job.
        var landed = false
        worker().post {
            for (row in rows) {
                if (job.cancelled.get()) return@post
                val started = SystemClock.uptimeMillis()
                val bytes = runCatching {
                    stats.queryStatsForPackage(
                        row.info.storageUuid,
                        row.info.packageName,
                        UserHandle.getUserHandleForUid(row.info.uid),
                    ).let { it.appBytes + it.dataBytes - it.cacheBytes }
                }.onFailure {
                    HookEntry.log("STOCK_APPS_SIZE ${row.info.packageName} ${it.javaClass.simpleName}")
                }.getOrNull() ?: continue
                main.post {
                    if (job.cancelled.get()) return@post
                    val text = Formatter.formatFileSize(host, bytes)
                    synchronized(lock) {
                        size.setLong(row.entry, bytes)
                        sizeStr.set(row.entry, text)
                        internalSize.setLong(row.entry, bytes)
                        internalSizeStr.set(row.entry, text)
                        // The whole size counts as internal, and the external size is set to zero.
                        externalSize.setLong(row.entry, 0L)
                        externalSizeStr.set(row.entry, Formatter.formatFileSize(host, 0L))
                        // Records when the query started, not when its result landed.
                        sizeLoadStart.setLong(row.entry, started)
                        sizeStale.setBoolean(row.entry, false)
                    }
                    if (!landed) {
                        landed = true
                        onOkFirst(job)
                    }
                }
            }
            // Posted after every row's write on the same main Handler, so onFinished runs after
            // them, and it runs even when every query failed.
            main.post { if (!job.cancelled.get()) onFinished(job) }
        }
        return job
    }

    fun close() {
        thread?.quit()
        thread = null
    }

    private fun worker(): Handler =
        Handler((thread ?: HandlerThread("StockSizeScan").also { it.start(); thread = it }).looper)

    private fun field(type: Class<*>, name: String) =
        type.getDeclaredField(name).apply { isAccessible = true }

    private companion object {
        const val SIZE_UNKNOWN = -1L
    }
}
