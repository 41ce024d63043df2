/*
 * Runs one background download job under WorkManager: it reads a task id from the input data,
 * loads that task through the DAO, and streams the task's URL into its local file, resuming from
 * the current file length with an HTTP Range request. Progress goes out three ways: periodic DAO
 * writes, a notification rebuilt at most every 500 ms, and events posted to DownloadEventBus.
 * doWork owns the status changes (DOWNLOADING, then COMPLETED, PAUSED or FAILED), while
 * downloadFile does the I/O and reports a stop or an error only by throwing. Every notification
 * for a task uses one id derived from the task id, so the foreground, update and dismiss calls all
 * address the same notification.
 */
package com.ixtefen.gamehub.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Each run handles the single task named under KEY_TASK_ID in its input data; the context is kept
 * for building notifications and the content intent.
 */
class DownloadWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        const val TAG = "DownloadWorker"
        const val CHANNEL_ID = "download_progress"
        /**
         * If this key is absent from the input data, doWork returns failure before touching any
         * status or notification.
         */
        const val KEY_TASK_ID = "task_id"
        /**
         * Added to taskId.hashCode() to form the per-task notification id, so a hash of 42 gives
         * 1042; the sum may wrap as an Int but stays the same for a given task.
         */
        const val NOTIFICATION_ID_BASE = 1000
        private const val PROGRESS_SAVE_INTERVAL = 512 * 1024L // save every 512KB
    }

    private val db = DownloadDatabase.getInstance(context)
    private val dao = db.downloadDao()
    /**
     * The non-null assertion makes construction throw if the system returns no
     * NotificationManager.
     */
    private val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)!!

    /**
     * OkHttp applies these read and write timeouts to each individual socket operation, not to the
     * whole transfer.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    override suspend fun doWork(): Result {
        val taskId = inputData.getString(KEY_TASK_ID) ?: return Result.failure()
        val task = dao.getTask(taskId) ?: return Result.failure()

        // Setup notification channel
        createNotificationChannel()

        try {
            // Try to run as foreground service (DataSync type).
            // If that fails, continue without foreground.
            try {
                val displayName = task.gameName.ifEmpty { task.fileName }
                // A 300-byte partial file against a 1200-byte total starts the bar at 25; an
                // unknown total gives 0, which buildNotification shows as indeterminate.
                val initialProgress = if (File(task.localPath).exists()) {
                    val existingBytes = File(task.localPath).length()
                    if (task.totalBytes > 0) (existingBytes * 100 / task.totalBytes).toInt() else 0
                } else 0
                val initialNotification = buildNotification(
                    displayName, initialProgress, task.gameId
                )
                // From Android Q on, the foreground info also declares the data-sync foreground
                // service type.
                val foregroundInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    @Suppress("DEPRECATION")
                    ForegroundInfo(
                        taskId.hashCode() + NOTIFICATION_ID_BASE,
                        initialNotification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                } else {
                    ForegroundInfo(taskId.hashCode() + NOTIFICATION_ID_BASE, initialNotification)
                }
                // Any exception here is caught just below, so the download still runs as ordinary
                // background work.
                setForeground(foregroundInfo)
            } catch (e: Exception) {
                // Continue without foreground service.
                Log.w(TAG, "Failed to set foreground: ${e.message}, proceeding without foreground service")
            }

            dao.updateStatus(taskId, DownloadStatus.DOWNLOADING)

            // Probe: has the file already been fully downloaded on this device?
            val preFile = File(task.localPath)
            val preExistingBytes = if (preFile.exists()) preFile.length() else 0L
            // A total of 0 means the size is unknown, so this shortcut is taken only when a known
            // total is already covered by the bytes on disk.
            if (task.totalBytes > 0L && preExistingBytes >= task.totalBytes) {
                Log.i(TAG, "File already complete for $taskId (file=$preExistingBytes, total=${task.totalBytes}); skipping HTTP and marking COMPLETED")
                dao.updateProgress(taskId, task.totalBytes)
                dao.updateStatus(taskId, DownloadStatus.COMPLETED)
                emitEvent(taskId, "completed", task.totalBytes, task.totalBytes)
                dismissNotification(taskId)
                return Result.success()
            }

            // The first event reports the bytes already on disk, so a resumed download does not
            // appear to start from zero.
            emitEvent(taskId, "downloading", preExistingBytes, task.totalBytes)

            // This returns only after the stream ends and the size check passes; a stop, an HTTP
            // error or a size mismatch arrives in the catch below as an exception.
            downloadFile(task)
            // Update DB status (only if not paused mid-download)
            dao.updateStatus(taskId, DownloadStatus.COMPLETED)
            // The task is read again so the event carries the counts downloadFile stored, falling
            // back to the original total if the row is gone.
            val finalTask = dao.getTask(taskId)
            emitEvent(taskId, "completed", finalTask?.downloadedBytes ?: task.totalBytes, finalTask?.totalBytes ?: task.totalBytes)
            dismissNotification(taskId)

            return Result.success()
        } catch (e: Exception) {
            // isStopped separates a cancelled run from a real error; returning success for the
            // paused case means WorkManager does not treat the stop as a failure.
            if (isStopped) {
                // Work was cancelled (e.g., user paused download)
                Log.i(TAG, "Download stopped (paused) for $taskId")
                dao.updateStatus(taskId, DownloadStatus.PAUSED)
                val pausedTask = dao.getTask(taskId)
                emitEvent(taskId, "paused", pausedTask?.downloadedBytes ?: 0L, pausedTask?.totalBytes ?: 0L)
                dismissNotification(taskId)
                return Result.success()
            }

            Log.e(TAG, "Download failed for $taskId", e)
            dao.updateStatusWithError(taskId, DownloadStatus.FAILED, e.message)
            // The failed event carries zero byte counts and only the exception message.
            emitEvent(taskId, "failed", 0, 0, e.message)
            dismissNotification(taskId)
            return Result.failure()
        }
    }

    private suspend fun downloadFile(task: DownloadTask) = withContext(Dispatchers.IO) {
        val file = File(task.localPath)
        file.parentFile?.mkdirs()

        // This length serves both as the Range offset and as the choice between append and
        // overwrite below.
        var existingBytes = if (file.exists()) file.length() else 0L

        val requestBuilder = Request.Builder().url(task.url)

        // Resume support via Range header
        if (existingBytes > 0) {
            requestBuilder.addHeader("Range", "bytes=$existingBytes-")
        }

        val response = client.newCall(requestBuilder.build()).execute()

        // Any non-2xx response is closed and throws here, so doWork records the task as FAILED with
        // this message and returns failure.
        if (!response.isSuccessful && response.code != 206) {
            response.close()
            throw Exception("HTTP ${response.code}: ${response.message}")
        }

        // If server doesn't support resume, start from scratch
        if (response.code == 200 && existingBytes > 0) {
            file.delete()
            existingBytes = 0L
        }

        // For a Content-Range of "bytes 1000-4999/5000" the total is 5000; without a parsable
        // total it falls back to a 4000-byte body plus the 1000 existing bytes. OkHttp reports an
        // unknown content length as -1, which is why later uses check totalBytes > 0.
        val totalBytes = if (response.code == 206) {
            // Partial content — parse Content-Range header
            val contentRange = response.header("Content-Range")
            contentRange?.substringAfterLast("/")?.toLongOrNull()
                ?: ((response.body?.contentLength() ?: 0L) + existingBytes)
        } else {
            response.body?.contentLength() ?: 0L
        }

        // Update total bytes
        if (totalBytes > 0) {
            dao.updateTotalBytes(task.id, totalBytes)
        }

        val body = response.body ?: throw Exception("Empty response body")
        val inputStream = body.byteStream()
        val outputStream = if (existingBytes > 0) {
            FileOutputStream(file, true) // append mode
        } else {
            FileOutputStream(file)
        }

        val buffer = ByteArray(8192)
        var totalRead = existingBytes
        var bytesSinceLastSave = 0L
        var lastNotificationTime = 0L

        try {
            var bytesRead: Int
            // Each read returns up to 8192 bytes, and the loop ends when the stream returns -1.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                // The check runs before each chunk is written, so the saved count equals the bytes
                // actually in the file and the next Range request starts at the right offset.
                if (isStopped) {
                    // Save progress before stopping so the download can resume
                    dao.updateProgress(task.id, totalRead)
                    throw Exception("Download stopped")
                }

                outputStream.write(buffer, 0, bytesRead)
                totalRead += bytesRead
                bytesSinceLastSave += bytesRead

                // Save progress periodically (resume support)
                if (bytesSinceLastSave > PROGRESS_SAVE_INTERVAL) {
                    dao.updateProgress(task.id, totalRead)
                    bytesSinceLastSave = 0
                }

                // Update notification + broadcast every 500ms
                val now = System.currentTimeMillis()
                // lastNotificationTime starts at 0, so the first chunk always updates the
                // notification and emits an event.
                if (now - lastNotificationTime > 500) {
                    val progress = if (totalBytes > 0) (totalRead * 100 / totalBytes).toInt() else 0
                    val notifTitle = task.gameName.ifEmpty { task.fileName }
                    updateNotification(task.id, notifTitle, progress, task.gameId)
                    emitEvent(task.id, "downloading", totalRead, totalBytes)
                    lastNotificationTime = now
                }
            }
        } finally {
            // The finally block runs on the stop exception too, so appended bytes are flushed and
            // the file length is accurate when the next run measures it.
            outputStream.flush()
            outputStream.close()
            inputStream.close()
            body.close()
        }

        // Final progress save
        dao.updateProgress(task.id, totalRead)

        // Catches a stream that ended early; the check is skipped when the total is unknown.
        if (totalBytes > 0 && file.length() != totalBytes) {
            throw Exception("Size mismatch: expected $totalBytes, got ${file.length()}")
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O on; earlier versions post to CHANNEL_ID
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Downloads",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                // Sound and vibration are turned off so the frequent progress updates stay quiet.
                setSound(null, null)
                enableVibration(false)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun buildContentIntent(gameId: String): PendingIntent {
        val uri = Uri.parse("gamehub://game/$gameId")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // The request code is the hash of gameId, so each game gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes an existing one; from Android S on a mutability flag is
        // required.
        return PendingIntent.getActivity(context, gameId.hashCode(), intent, flags)
    }

    private fun buildNotification(gameName: String, progress: Int, gameId: String): Notification {
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Downloading $gameName")
            .setContentText("$progress%")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(buildContentIntent(gameId))
            .build()
    }

    private fun updateNotification(taskId: String, gameName: String, progress: Int, gameId: String) {
        val notification = buildNotification(gameName, progress, gameId)
        // This uses the same id as the foreground info, so each update replaces the initial
        // notification instead of adding a second one.
        notificationManager.notify(taskId.hashCode() + NOTIFICATION_ID_BASE, notification)
    }

    private fun dismissNotification(taskId: String) {
        notificationManager.cancel(taskId.hashCode() + NOTIFICATION_ID_BASE)
    }

    private fun emitEvent(
        taskId: String,
        status: String,
        downloaded: Long,
        total: Long,
        error: String? = null
    ) {
        // The status strings sent through here are "downloading", "completed", "paused" and
        // "failed"; only the failed path passes an error.
        DownloadEventBus.emit(
            DownloadEvent(
                taskId = taskId,
                status = status,
                downloadedBytes = downloaded,
                totalBytes = total,
                error = error
            )
        )
    }
}
