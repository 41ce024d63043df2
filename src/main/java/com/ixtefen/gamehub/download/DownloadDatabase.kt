/*
 * Room database over the single DownloadTask table, handed out as one lazily built instance.
 */
package com.ixtefen.gamehub.download

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [DownloadTask::class], version = 1, exportSchema = false)
abstract class DownloadDatabase : RoomDatabase() {
    abstract fun downloadDao(): DownloadDao

    companion object {
        @Volatile
        private var instance: DownloadDatabase? = null

        /** One shared instance per process, for the module and every worker. */
        fun getInstance(context: Context): DownloadDatabase =
            instance ?: synchronized(this) {
                // Second check under the lock: a thread that waited here finds the instance the
                // first thread built instead of building another. applicationContext keeps no
                // activity alive.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    DownloadDatabase::class.java,
                    "gamehub_downloads.db"
                ).build().also { instance = it }
            }
    }
}
