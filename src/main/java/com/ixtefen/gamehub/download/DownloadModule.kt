/*
 * Bridges JavaScript calls to a download store and WorkManager, and pushes progress back to
 * JavaScript. Each download is keyed by its taskId, which is used as the record id, the unique
 * work name and the work tag. Start and resume write the record through dao and then enqueue a
 * DownloadWorker that carries only that id. Pause, cancel and delete change or remove the record,
 * and pause and cancel also cancel the work. Progress flows the other way: DownloadEventBus calls
 * eventListener, which builds a map and emits it as "onDownloadProgress". Settings and the
 * battery-guide flag live in the "gamehub_download" SharedPreferences file.
 */
package com.ixtefen.gamehub.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * React Native bridge module for the download system.
 * Exposes download management APIs to JavaScript.
 */
class DownloadModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * getName returns NAME, which is the key JavaScript uses to find this module. TAG labels each
     * log line written here.
     */
    companion object {
        const val NAME = "GameHubDownload"
        const val TAG = "DownloadModule"
    }

    private val db = DownloadDatabase.getInstance(reactContext)
    /**
     * dao and workManager are internal rather than private, so other code in the same Kotlin
     * module can reach them.
     */
    internal val dao = db.downloadDao()
    internal val workManager = WorkManager.getInstance(reactContext)

    /**
     * Kept in a field so that the same function instance registered in init can be passed to
     * removeListener in onCatalystInstanceDestroy.
     */
    private val eventListener: (DownloadEvent) -> Unit = { event ->
        val params = Arguments.createMap().apply {
            putString("taskId", event.taskId)
            putString("status", event.status)
            // Bridge maps have no Long setter, so byte counts travel as Double. Doubles hold whole
            // numbers exactly up to 2^53, so 5 GB (5368709120) arrives unchanged.
            putDouble("downloadedBytes", event.downloadedBytes.toDouble())
            putDouble("totalBytes", event.totalBytes.toDouble())
            // When there is no error, the key is left out, so JavaScript sees it as absent rather
            // than null.
            if (event.error != null) putString("error", event.error)
        }
        sendEvent("onDownloadProgress", params)
    }

    init {
        // Registering in init means progress events are forwarded from construction until
        // onCatalystInstanceDestroy removes the listener.
        DownloadEventBus.addListener(eventListener)
    }

    // ------------------------------------------------------------------
    override fun onCatalystInstanceDestroy() {
        // After this call, bus events no longer reach sendEvent on this module.
        DownloadEventBus.removeListener(eventListener)
    }
    override fun getName(): String = NAME

    // ------------------------------------------------------------------
    // Request POST_NOTIFICATIONS permission (Android 13+)
    // ------------------------------------------------------------------
    @ReactMethod
    fun requestNotificationPermission(promise: Promise) {
        // Below API 33 (TIRAMISU), notifications need no runtime permission, so this reports them
        // as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            promise.resolve(true)
            return
        }
        val activity = reactContext.currentActivity
        // The permission dialog needs a foreground activity; without one, the call reports false
        // and asks nothing.
        if (activity == null) {
            promise.resolve(false)
            return
        }
        val alreadyGranted = ContextCompat.checkSelfPermission(
            reactContext, android.Manifest.permission.POST_NOTIFICATIONS
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        if (alreadyGranted) {
            promise.resolve(true)
            return
        }

        // 1001 is the request code passed to the system. Once the user has granted the permission,
        // a later call returns true through the alreadyGranted check.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
            1001
        )
        // The outcome of the request is not awaited
        promise.resolve(false)
    }

    // ------------------------------------------------------------------
    // Start a download
    // ------------------------------------------------------------------
    @ReactMethod
    fun startDownload(
        taskId: String,
        url: String,
        localPath: String,
        fileName: String,
        packageName: String,
        gameId: String,
        gameName: String,
        iconUrl: String?,
        totalBytes: Double,
        promise: Promise
    ) {
        // Work runs on the IO dispatcher because the get() on the work-info future blocks and the
        // dao calls run off the bridge thread. GlobalScope ties the coroutine to no lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // totalBytes from JavaScript is a Double and toLong truncates it, so 1048576.0
                // becomes 1048576. The new record always starts as QUEUED.
                val task = DownloadTask(
                    id = taskId,
                    url = url,
                    localPath = localPath,
                    fileName = fileName,
                    packageName = packageName,
                    gameId = gameId,
                    gameName = gameName,
                    iconUrl = iconUrl,
                    totalBytes = totalBytes.toLong(),
                    status = DownloadStatus.QUEUED
                )
                // A task whose worker is still queued or running keeps its row, because KEEP below
                // drops this request and that worker goes on with the stored state.
                val running = workManager.getWorkInfosForUniqueWork(taskId).get().any { !it.state.isFinished }
                // When the earlier work has finished (succeeded, failed or cancelled) or none
                // exists, the stored record is replaced by this fresh QUEUED task.
                if (!running) dao.upsert(task)

                // Only the id is passed as input data. If the expedited quota is used up, the
                // request runs as ordinary work. It also waits until any connected network is
                // available.
                val workRequest = OneTimeWorkRequestBuilder<DownloadWorker>()
                    .setInputData(workDataOf("task_id" to taskId))
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .addTag(taskId)
                    .build()

                // KEEP leaves any pending or running work named taskId in place and drops this
                // request, so a repeated start changes neither the record nor the earlier worker.
                workManager.enqueueUniqueWork(
                    taskId,
                    ExistingWorkPolicy.KEEP,
                    workRequest
                )

                Log.i(TAG, "Started download: $taskId -> $url")
                // Resolves with taskId even when KEEP dropped the request and an earlier worker
                // carries on.
                promise.resolve(taskId)
            } catch (e: Exception) {
                Log.e(TAG, "startDownload failed", e)
                // e.message may be null, in which case the rejection has no message text.
                promise.reject("DOWNLOAD_ERROR", e.message)
            }
        }
    }

    // ------------------------------------------------------------------
    // Pause a download
    // ------------------------------------------------------------------
    @ReactMethod
    fun pauseDownload(taskId: String, promise: Promise) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // The work is cancelled first and then the record is marked PAUSED. Neither the
                // record nor any partial file is removed, so resumeDownload can re-enqueue from
                // the stored record.
                workManager.cancelUniqueWork(taskId)
                dao.updateStatus(taskId, DownloadStatus.PAUSED)
                Log.i(TAG, "Paused download: $taskId")
                promise.resolve(true)
            } catch (e: Exception) {
                Log.e(TAG, "pauseDownload failed", e)
                promise.reject("PAUSE_ERROR", e.message)
            }
        }
    }

    // ------------------------------------------------------------------
    // Resume a paused download
    // ------------------------------------------------------------------
    @ReactMethod
    fun resumeDownload(taskId: String, promise: Promise) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // An unknown id rejects with NOT_FOUND; return@launch leaves only this coroutine.
                val task = dao.getTask(taskId)
                if (task == null) {
                    promise.reject("NOT_FOUND", "Download task not found")
                    return@launch
                }

                // The current status is not checked, so a task in any state is set back to QUEUED.
                dao.updateStatus(taskId, DownloadStatus.QUEUED)

                val workRequest = OneTimeWorkRequestBuilder<DownloadWorker>()
                    .setInputData(workDataOf("task_id" to taskId))
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .addTag(taskId)
                    .build()

                // Unlike startDownload's KEEP, REPLACE cancels any pending or running work named
                // taskId and puts this request in its place, so resume always gets a fresh worker.
                workManager.enqueueUniqueWork(
                    taskId,
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )

                Log.i(TAG, "Resumed download: $taskId")
                promise.resolve(true)
            } catch (e: Exception) {
                Log.e(TAG, "resumeDownload failed", e)
                promise.reject("RESUME_ERROR", e.message)
            }
        }
    }

    // ------------------------------------------------------------------
    // Cancel a download and delete partial data
    // ------------------------------------------------------------------
    @ReactMethod
    fun cancelDownload(taskId: String, promise: Promise) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                workManager.cancelUniqueWork(taskId)
                // The record is read after this update, while it still exists, so its localPath is
                // available for the file cleanup below.
                dao.updateStatus(taskId, DownloadStatus.CANCELLED)

                // Clean up partial file
                val task = dao.getTask(taskId)
                if (task != null) {
                    // localPath is treated as the full file path. If the file is already gone,
                    // delete simply returns false, and that result is ignored.
                    val file = File(task.localPath)
                    file.delete()
                }

                // The row is removed last, so the CANCELLED status written above is gone once this
                // method finishes.
                dao.delete(taskId)
                Log.i(TAG, "Cancelled download: $taskId")
                promise.resolve(true)
            } catch (e: Exception) {
                Log.e(TAG, "cancelDownload failed", e)
                promise.reject("CANCEL_ERROR", e.message)
            }
        }
    }

    // ------------------------------------------------------------------
    // Delete a task record (keeps file on disk)
    // ------------------------------------------------------------------
    @ReactMethod
    fun deleteTask(taskId: String, promise: Promise) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Only the record is removed; no work is cancelled and no file is touched.
                dao.delete(taskId)
                Log.i(TAG, "Deleted task record: $taskId")
                promise.resolve(true)
            } catch (e: Exception) {
                Log.e(TAG, "deleteTask failed", e)
                promise.reject("DELETE_ERROR", e.message)
            }
        }
    }

    // ------------------------------------------------------------------
    // Get all active downloads
    // ------------------------------------------------------------------
    @ReactMethod
    fun getActiveDownloads(promise: Promise) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Which statuses count as active is decided by getActiveTasks. Each task becomes
                // one map in the array.
                val tasks = dao.getActiveTasks()
                val array = Arguments.createArray()
                for (task in tasks) {
                    val map = Arguments.createMap().apply {
                        putString("taskId", task.id)
                        putString("url", task.url)
                        putString("localPath", task.localPath)
                        putString("fileName", task.fileName)
                        putString("packageName", task.packageName)
                        putString("gameId", task.gameId)
                        putString("gameName", task.gameName)
                        // A null iconUrl is left out of the map instead of being sent as null.
                        if (task.iconUrl != null) putString("iconUrl", task.iconUrl)
                        putDouble("totalBytes", task.totalBytes.toDouble())
                        putDouble("downloadedBytes", task.downloadedBytes.toDouble())
                        // The enum name is lowercased, so PAUSED is sent as "paused". Progress
                        // events pass event.status through unchanged.
                        putString("status", task.status.name.lowercase())
                    }
                    array.pushMap(map)
                }
                promise.resolve(array)
            } catch (e: Exception) {
                Log.e(TAG, "getActiveDownloads failed", e)
                promise.reject("GET_ERROR", e.message)
            }
        }
    }

    // ------------------------------------------------------------------
    // Get all downloads
    // ------------------------------------------------------------------
    @ReactMethod
    fun getAllDownloads(promise: Promise) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Builds maps with the same fields as getActiveDownloads, but for every stored
                // task.
                val tasks = dao.getAllTasks()
                val array = Arguments.createArray()
                for (task in tasks) {
                    val map = Arguments.createMap().apply {
                        putString("taskId", task.id)
                        putString("url", task.url)
                        putString("localPath", task.localPath)
                        putString("fileName", task.fileName)
                        putString("packageName", task.packageName)
                        putString("gameId", task.gameId)
                        putString("gameName", task.gameName)
                        if (task.iconUrl != null) putString("iconUrl", task.iconUrl)
                        putDouble("totalBytes", task.totalBytes.toDouble())
                        putDouble("downloadedBytes", task.downloadedBytes.toDouble())
                        putString("status", task.status.name.lowercase())
                    }
                    array.pushMap(map)
                }
                promise.resolve(array)
            } catch (e: Exception) {
                Log.e(TAG, "getAllDownloads failed", e)
                promise.reject("GET_ERROR", e.message)
            }
        }
    }

    // ------------------------------------------------------------------
    // Check if should show battery optimization guide
    // ------------------------------------------------------------------
    @ReactMethod
    fun shouldShowBatteryGuide(promise: Promise) {
        // Matching is by lowercase substring, so "HUAWEI" matches "huawei" and any manufacturer
        // string containing "samsung" also matches. Brands not in the set always get false.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val isAggressiveOem = setOf(
            "honor", "huawei", "xiaomi", "oppo", "vivo", "realme",
            "oneplus", "meizu", "samsung", "zte", "lenovo", "asus",
            "transsion", "tecno", "infinix"
        ).any { manufacturer.contains(it) }
        if (!isAggressiveOem) {
            promise.resolve(false)
            return
        }

        val prefs = reactContext.getSharedPreferences("gamehub_download", Context.MODE_PRIVATE)
        // Returns true until markBatteryGuideShown stores the flag, and false from then on.
        val shown = prefs.getBoolean("battery_guide_shown", false)
        promise.resolve(!shown)
    }

    // ------------------------------------------------------------------
    // Get device info (manufacturer, model, network type)
    // ------------------------------------------------------------------
    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        val map = Arguments.createMap().apply {
            putString("manufacturer", Build.MANUFACTURER)
            putString("model", Build.MODEL)
            // If the service is missing or there is no active network, capabilities is null and
            // the result is "none". Wi-Fi is tested first, so a network that reports both Wi-Fi
            // and cellular shows as "wifi".
            val cm = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
            val network = cm?.activeNetwork
            val capabilities = cm?.getNetworkCapabilities(network)
            putString("networkType", when {
                capabilities == null -> "none"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            })
        }
        promise.resolve(map)
    }

    // ------------------------------------------------------------------
    // Auto-delete APK after install toggle
    // ------------------------------------------------------------------
    @ReactMethod
    fun getAutoDeleteEnabled(promise: Promise) {
        val prefs = reactContext.getSharedPreferences("gamehub_download", Context.MODE_PRIVATE)
        // If the setting has never been stored, auto-delete counts as enabled.
        promise.resolve(prefs.getBoolean("auto_delete_after_install", true))
    }

    @ReactMethod
    fun setAutoDeleteEnabled(enabled: Boolean, promise: Promise) {
        val prefs = reactContext.getSharedPreferences("gamehub_download", Context.MODE_PRIVATE)
        // apply writes to disk in the background, but getAutoDeleteEnabled sees the new value at
        // once.
        prefs.edit().putBoolean("auto_delete_after_install", enabled).apply()
        promise.resolve(true)
    }

    // ------------------------------------------------------------------
    // Delete a file from disk
    // ------------------------------------------------------------------
    @ReactMethod
    fun deleteFile(filePath: String, promise: Promise) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val file = File(filePath)
                // The size is read before deleting, so 3145728 bytes gives 3.0. A missing file
                // gives 0.0 and deleted false.
                val sizeMB = if (file.exists()) file.length().toDouble() / (1024 * 1024) else 0.0
                val deleted = file.delete()
                val result = Arguments.createMap().apply {
                    putBoolean("deleted", deleted)
                    putDouble("sizeMB", sizeMB)
                }
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("DELETE_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun markBatteryGuideShown(promise: Promise) {
        val prefs = reactContext.getSharedPreferences("gamehub_download", Context.MODE_PRIVATE)
        // Sets the flag that shouldShowBatteryGuide reads.
        prefs.edit().putBoolean("battery_guide_shown", true).apply()
        promise.resolve(true)
    }

    // ------------------------------------------------------------------
    // Required for NativeEventEmitter in React Native
    // ------------------------------------------------------------------
    @ReactMethod
    fun addListener(eventName: String) {
    }

    /**
     * Both bodies are empty: listener counts are not tracked, and sendEvent emits whether or not
     * JavaScript has subscribed.
     */
    @ReactMethod
    fun removeListeners(count: Int) {
    }

    // ------------------------------------------------------------------
    // Send event to JavaScript
    // ------------------------------------------------------------------
    private fun sendEvent(eventName: String, params: WritableMap) {
        // Any exception from getJSModule or emit is logged as a warning and swallowed, so that
        // event is dropped instead of being thrown back into the event-bus listener.
        try {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send event $eventName: ${e.message}")
        }
    }
}
