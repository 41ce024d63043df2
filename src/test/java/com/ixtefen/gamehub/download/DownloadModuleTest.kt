/*
 * Robolectric tests of DownloadModule through its React Native methods, with WorkManager in test
 * mode and a local HTTP server. A test starts a task through the promise API and meets the work's
 * constraints by hand so that it runs. It then checks the file on disk, the row as getAllDownloads
 * maps it, and the onDownloadProgress events JsSide recorded. Numbers cross the bridge as Double,
 * so byte counts are compared as doubles. setUp builds a fresh module for each test and tearDown
 * invalidates it.
 */
package com.ixtefen.gamehub.download

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.ixtefen.gamehub.JsPromise
import com.ixtefen.gamehub.JsSide
import com.ixtefen.gamehub.Settled
import com.ixtefen.gamehub.stubs.ShadowArguments
import com.ixtefen.gamehub.waitFor
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class DownloadModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A varying byte pattern, so a chunk written at the wrong offset fails the content check.
     * 300,000 bytes come out of TestServer as 37 chunks of up to 8 KiB.
     */
    private val body = ByteArray(300_000) { (it * 7 % 251).toByte() }
    private lateinit var js: JsSide
    private lateinit var module: DownloadModule
    private lateinit var workManager: WorkManager

    @Before
    fun setUp() {
        // A fresh test WorkManager for each test.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        workManager = WorkManager.getInstance(app)
        js = JsSide(app)
        module = DownloadPackage().createNativeModules(js.reactContext).single() as DownloadModule
    }

    @After
    fun tearDown() = module.invalidate()

    /**
     * Hands a recording promise to a module method, then drives the main looper until the promise
     * is settled.
     */
    private fun call(block: (Promise) -> Unit): Settled = JsPromise().also { block(it.rn) }.await()

    private fun newPath() = File(app.filesDir, "downloads/${UUID.randomUUID()}.apk")

    private fun newFile(bytes: ByteArray) = newPath().apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /**
     * Starts a task under a fresh unique id and checks that startDownload resolves with that same
     * id.
     */
    private fun start(url: String, path: File, totalBytes: Double = 0.0): String {
        val id = "task-${UUID.randomUUID()}"
        val settled = call {
            module.startDownload(id, url, path.path, "game.apk", "com.example.game", "g1", "Game", null, totalBytes, it)
        }
        assertEquals(id, settled.value)
        return id
    }

    /** Meets the network constraint of the task's pending work, so that it runs. */
    private fun releaseWork(id: String): UUID {
        // After a resume, the unique name holds the old finished work and a new one, so only the
        // unfinished one is picked.
        val work = workManager.getWorkInfosForUniqueWork(id).get().single { !it.state.isFinished }
        // Work is held back by its constraints until the test driver marks them met; only then
        // does the worker run.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        return work.id
    }

    /** Releases the task's pending work and waits for it to end. */
    private fun runWork(id: String): WorkInfo {
        val work = releaseWork(id)
        // Finished covers SUCCEEDED, FAILED and CANCELLED, so a failing download returns here too.
        return waitFor { workManager.getWorkInfoById(work).get()?.takeIf { it.state.isFinished } }
    }

    private fun rows(block: (Promise) -> Unit) =
        (call(block).value as JavaOnlyArray).toArrayList().map { (it as JavaOnlyMap).toHashMap() }

    private fun row(id: String) = rows(module::getAllDownloads).singleOrNull { it["taskId"] == id }

    /**
     * Events from every task share one list, so they are filtered by name and then by taskId.
     */
    private fun progressEvents(id: String) = js.events
        .filter { it.first == "onDownloadProgress" }
        .map { (it.second as JavaOnlyMap).toHashMap() }
        .filter { it["taskId"] == id }

    @Test
    fun startDownload_queuesWorkThatDownloadsTheFileAndCompletes() {
        TestServer(body).use { server ->
            val path = newPath()
            val id = start(server.url, path)
            assertEquals("queued", row(id)!!["status"])

            assertEquals(WorkInfo.State.SUCCEEDED, runWork(id).state)

            assertArrayEquals(body, path.readBytes())
            val task = row(id)!!
            assertEquals("completed", task["status"])
            // Both counts reach 300,000 after success. totalBytes started at 0.0 and was filled in
            // while the work ran.
            assertEquals(body.size.toDouble(), task["downloadedBytes"])
            assertEquals(body.size.toDouble(), task["totalBytes"])
            val statuses = progressEvents(id).map { it["status"] }
            assertEquals("downloading", statuses.first())
            assertEquals("completed", statuses.last())
        }
    }

    @Test
    fun pauseDownload_stopsTheWorkAndKeepsTheBytesSoFar() {
        // A 50 ms delay between 8 KiB chunks stretches the transfer to about 37 × 50 = 1.85 s,
        // which leaves time to pause mid-way.
        TestServer(body, chunkDelayMs = 50).use { server ->
            val path = newPath()
            val id = start(server.url, path)
            releaseWork(id)
            // The pause is sent only once some bytes have arrived, so the partial file is not
            // empty.
            waitFor { progressEvents(id).find { (it["downloadedBytes"] as Double) > 0 } }

            assertEquals(true, call { module.pauseDownload(id, it) }.value)

            // pauseDownload resolves before the worker stops; the paused event marks when the row
            // and the file have settled.
            waitFor { progressEvents(id).find { it["status"] == "paused" } }
            val task = row(id)!!
            assertEquals("paused", task["status"])
            val kept = path.length()
            // The kept size lies strictly between zero and the whole body, and the row's count
            // equals the file's length exactly.
            assertTrue(kept in 1 until body.size)
            assertEquals(kept.toDouble(), task["downloadedBytes"])
        }
    }

    @Test
    fun resumeDownload_requeuesWithRangeAppendingOn206AndRestartingOn200() {
        // Runs twice: once against a server that honours Range and once against one that ignores
        // it. Both runs must end with the full body on disk.
        for (honourRange in listOf(true, false)) {
            TestServer(body, honourRange = honourRange).use { server ->
                val path = newFile(body.copyOf(100_000))
                val id = start(server.url, path)
                // Compared below to show that resume enqueued new work rather than reusing this
                // one.
                val first = workManager.getWorkInfosForUniqueWork(id).get().single().id

                assertEquals(true, call { module.resumeDownload(id, it) }.value)

                assertEquals("queued", row(id)!!["status"])
                val pending = workManager.getWorkInfosForUniqueWork(id).get().single { !it.state.isFinished }
                assertNotEquals(first, pending.id)
                assertEquals(WorkInfo.State.SUCCEEDED, runWork(id).state)
                // The same Range header is sent in both runs; only the server's 206 or 200 decides
                // between appending and starting over. After a 200, the body is rewritten from
                // offset 0, so the file still equals body exactly.
                assertEquals(listOf("bytes=100000-"), server.ranges)
                assertArrayEquals(body, path.readBytes())
                assertEquals("completed", row(id)!!["status"])
            }
        }
    }

    @Test
    fun resumeDownload_rejectsAnUnknownIdWithoutWork() {
        val settled = call { module.resumeDownload("no-such-task", it) }

        assertEquals("NOT_FOUND", settled.code)
        assertTrue(workManager.getWorkInfosForUniqueWork("no-such-task").get().isEmpty())
    }

    @Test
    fun cancelDownload_cancelsWorkDeletesThePartialFileAndTheRow() {
        val path = newFile(body.copyOf(1000))
        // The URL points at no server. This task's work is never released, so no request is made.
        val id = start("http://127.0.0.1:9/game.apk", path)

        assertEquals(true, call { module.cancelDownload(id, it) }.value)

        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork(id).get().single().state)
        assertFalse(path.exists())
        assertNull(row(id))
    }

    @Test
    fun deleteTask_deletesTheRowAndKeepsTheFile() {
        val path = newFile(body)
        val id = start("http://127.0.0.1:9/game.apk", path)

        assertEquals(true, call { module.deleteTask(id, it) }.value)

        assertNull(row(id))
        assertTrue(path.exists())
    }

    @Test
    fun getActiveDownloads_listsOnlyQueuedRunningAndPausedTasks() {
        val done = newFile(body)
        // With the file already full-size and that size given as totalBytes, the work completes
        // without contacting the URL, as the worker test below also shows.
        val completed = start("http://127.0.0.1:9/game.apk", done, body.size.toDouble())
        runWork(completed)
        // Its work is never released, so it stays queued.
        val queued = start("http://127.0.0.1:9/game.apk", newPath(), 5.0)

        val active = rows(module::getActiveDownloads).map { it["taskId"] }

        assertTrue(queued in active)
        assertFalse(completed in active)
    }

    @Test
    fun getAllDownloads_mapsEveryRowForJavaScript() {
        val path = newPath()
        // 1,048,576 bytes pass through unchanged as a Double.
        val id = start("http://127.0.0.1:9/game.apk", path, 1048576.0)

        val task = rows(module::getAllDownloads).single { it["taskId"] == id }

        // iconUrl was null and error was never set, and neither key is in the expected map: the
        // mapping leaves those fields out.
        assertEquals(
            mapOf(
                "taskId" to id, "url" to "http://127.0.0.1:9/game.apk", "localPath" to path.path,
                "fileName" to "game.apk", "packageName" to "com.example.game", "gameId" to "g1",
                "gameName" to "Game", "totalBytes" to 1048576.0, "downloadedBytes" to 0.0,
                "status" to "queued"
            ),
            task
        )
    }

    @Test
    fun progressEvents_reachJavaScriptUntilTheBridgeIsTornDown() {
        // Emits straight onto the bus, with no worker, so only the forwarding to JavaScript is
        // tested. The Long fields arrive as Double.
        DownloadEventBus.emit(DownloadEvent("t1", "failed", 5, 10, "boom"))

        assertEquals(
            mapOf("taskId" to "t1", "status" to "failed", "downloadedBytes" to 5.0, "totalBytes" to 10.0, "error" to "boom"),
            progressEvents("t1").single()
        )

        // After invalidate, the module's listener is gone, so a second emit adds no event.
        module.invalidate()
        DownloadEventBus.emit(DownloadEvent("t1", "failed", 5, 10, "boom"))
        assertEquals(1, progressEvents("t1").size)
    }

    @Test
    fun workerOutcomes_skipsACompleteFileAndFailsOnHttpErrorsAndShortFiles() {
        // claimedTotal is 300,010 while only 300,000 bytes exist; the server shows it only in a
        // 206's Content-Range.
        TestServer(body, claimedTotal = body.size + 10).use { server ->
            // Already complete on disk: no request at all.
            val complete = newFile(body)
            // The file's length equals the given total, so the work succeeds and the server logs
            // no request at all.
            val skipped = start(server.url, complete, body.size.toDouble())
            assertEquals(WorkInfo.State.SUCCEEDED, runWork(skipped).state)
            assertEquals("completed", row(skipped)!!["status"])
            assertTrue(server.ranges.isEmpty())

            // An HTTP error fails the task with its message.
            val missing = start(server.url.replace("game.apk", "missing.apk"), newPath())
            assertEquals(WorkInfo.State.FAILED, runWork(missing).state)
            assertEquals("failed", row(missing)!!["status"])
            assertTrue((progressEvents(missing).last()["error"] as String).startsWith("HTTP 404"))

            // Fewer bytes than the server's total: failed, with the bytes kept for a resume.
            val short = newFile(body.copyOf(1000))
            // The 1000 bytes on disk lead to Range bytes=1000-. The server answers 206 with
            // 299,000 bytes and a total of 300,010, so the file ends at 300,000 bytes, 10 short.
            // The task fails with downloadedBytes at 300,000.
            val mismatch = start(server.url, short)
            assertEquals(WorkInfo.State.FAILED, runWork(mismatch).state)
            assertEquals("failed", row(mismatch)!!["status"])
            assertEquals(body.size.toDouble(), row(mismatch)!!["downloadedBytes"])
            assertTrue((progressEvents(mismatch).last()["error"] as String).startsWith("Size mismatch"))
        }
    }

    @Test
    fun requestNotificationPermission_needsAnActivityAndTheGrant() {
        // No activity is attached to the context yet, so the call resolves false.
        assertEquals(false, call(module::requestNotificationPermission).value)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        js.reactContext.onHostResume(activity)
        // With an activity attached, it requests POST_NOTIFICATIONS and still resolves false
        // because nothing has granted it.
        assertEquals(false, call(module::requestNotificationPermission).value)
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, call(module::requestNotificationPermission).value)
    }

    @Test
    fun batteryGuide_showsForListedMakersUntilMarkedShown() {
        // Maker names are set through ShadowBuild; a maker that is not on the module's list never
        // gets the guide.
        ShadowBuild.setManufacturer("Google")
        assertEquals(false, call(module::shouldShowBatteryGuide).value)

        ShadowBuild.setManufacturer("XIAOMI")
        assertEquals(true, call(module::shouldShowBatteryGuide).value)
        // Marking the guide as shown turns it off for later calls, even for a listed maker.
        assertEquals(true, call(module::markBatteryGuideShown).value)
        assertEquals(false, call(module::shouldShowBatteryGuide).value)
    }

    @Test
    fun getDeviceInfo_reportsMakerModelAndNetwork() {
        ShadowBuild.setManufacturer("Samsung")
        ShadowBuild.setModel("SM-1")
        // The active network is given a cellular transport, so the reported networkType is
        // "cellular".
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)

        val info = (call(module::getDeviceInfo).value as JavaOnlyMap).toHashMap()

        assertEquals(mapOf("manufacturer" to "Samsung", "model" to "SM-1", "networkType" to "cellular"), info)
    }

    @Test
    fun autoDelete_isOnUntilTurnedOff() {
        assertEquals(true, call(module::getAutoDeleteEnabled).value)
        assertEquals(true, call { module.setAutoDeleteEnabled(false, it) }.value)
        assertEquals(false, call(module::getAutoDeleteEnabled).value)
    }

    @Test
    fun deleteFile_reportsWhetherItDeletedAndTheSize() {
        // The file is exactly 2 MiB, so sizeMB comes out as 2.0. A second delete of the same path
        // reports false and 0.0.
        val file = newFile(ByteArray(2 * 1024 * 1024))

        val deleted = (call { module.deleteFile(file.path, it) }.value as JavaOnlyMap).toHashMap()
        val missing = (call { module.deleteFile(file.path, it) }.value as JavaOnlyMap).toHashMap()

        assertEquals(mapOf("deleted" to true, "sizeMB" to 2.0), deleted)
        assertEquals(mapOf("deleted" to false, "sizeMB" to 0.0), missing)
        assertFalse(file.exists())
    }
}
