/*
 * Calls every registered listener synchronously, on the emitting thread, in the order they were
 * added.
 */
package com.ixtefen.gamehub.download

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide channel from the workers to the bridge module. Workers emit from their own threads.
 */
object DownloadEventBus {
    /**
     * Copy-on-write lets another thread add or remove listeners while emit iterates; that emit
     * keeps the list it started with.
     */
    private val listeners = CopyOnWriteArrayList<(DownloadEvent) -> Unit>()

    fun addListener(listener: (DownloadEvent) -> Unit) {
        listeners.add(listener)
    }

    /** Removes the same lambda instance that was added. */
    fun removeListener(listener: (DownloadEvent) -> Unit) {
        listeners.remove(listener)
    }

    fun emit(event: DownloadEvent) {
        for (listener in listeners) listener(event)
    }
}
