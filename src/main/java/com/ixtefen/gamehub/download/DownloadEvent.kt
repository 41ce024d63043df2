package com.ixtefen.gamehub.download

/** Progress of one task as the worker reports it; status is the lowercased DownloadStatus name. */
data class DownloadEvent(
    val taskId: String,
    val status: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val error: String? = null
)
