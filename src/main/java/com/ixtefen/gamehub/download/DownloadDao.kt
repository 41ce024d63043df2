/*
 * Room access to the download_tasks table. upsert writes whole rows, and each UPDATE changes one
 * or two columns by id, so status, progress and size can be written without reading the row back.
 * getActiveTasks is a concrete method that fixes the status list handed to the protected IN query,
 * so callers cannot pick other sets.
 */
package com.ixtefen.gamehub.download

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Blocking calls, not suspend: the worker still writes after its coroutine is cancelled by a
 * pause, where a suspend call would throw.
 */
@Dao
abstract class DownloadDao {
    /**
     * REPLACE removes any row with the same id before inserting, so upserting an existing id
     * overwrites every column, downloadedBytes and error included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun upsert(task: DownloadTask)

    @Query("SELECT * FROM download_tasks WHERE id = :id")
    abstract fun getTask(id: String): DownloadTask?

    /** Tasks that are queued, running or paused. */
    fun getActiveTasks(): List<DownloadTask> = getTasksWithStatus(
        listOf(DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING, DownloadStatus.PAUSED)
    )

    @Query("SELECT * FROM download_tasks WHERE status IN (:statuses)")
    protected abstract fun getTasksWithStatus(statuses: List<DownloadStatus>): List<DownloadTask>

    @Query("SELECT * FROM download_tasks")
    abstract fun getAllTasks(): List<DownloadTask>

    @Query("UPDATE download_tasks SET status = :status WHERE id = :id")
    abstract fun updateStatus(id: String, status: DownloadStatus)

    @Query("UPDATE download_tasks SET status = :status, error = :error WHERE id = :id")
    abstract fun updateStatusWithError(id: String, status: DownloadStatus, error: String?)

    /**
     * Changes only the byte count. An id with no row matches nothing and raises no error, and the
     * same holds for every UPDATE and the DELETE here.
     */
    @Query("UPDATE download_tasks SET downloadedBytes = :downloadedBytes WHERE id = :id")
    abstract fun updateProgress(id: String, downloadedBytes: Long)

    @Query("UPDATE download_tasks SET totalBytes = :totalBytes WHERE id = :id")
    abstract fun updateTotalBytes(id: String, totalBytes: Long)

    @Query("DELETE FROM download_tasks WHERE id = :id")
    abstract fun delete(id: String)
}
