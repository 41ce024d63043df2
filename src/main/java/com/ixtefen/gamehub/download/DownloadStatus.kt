/*
 * Six states, of which DownloadDao counts only the first three as active.
 */
package com.ixtefen.gamehub.download

/**
 * Lifecycle of a download task. Room stores the name; JavaScript sees it lowercased.
 */
enum class DownloadStatus {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
