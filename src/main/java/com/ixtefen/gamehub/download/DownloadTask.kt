package com.ixtefen.gamehub.download

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One download as stored in Room. The worker receives only the id and reads the rest from here.
 */
@Entity(tableName = "download_tasks")
data class DownloadTask(
    @PrimaryKey val id: String,
    val url: String,
    val localPath: String,
    val fileName: String,
    val packageName: String,
    val gameId: String,
    val gameName: String,
    val iconUrl: String?,
    val totalBytes: Long,
    val downloadedBytes: Long = 0L,
    val status: DownloadStatus,
    // Set by updateStatusWithError when a download fails.
    val error: String? = null
)
