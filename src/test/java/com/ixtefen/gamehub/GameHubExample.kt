/*
 * Runs both native modules end to end under Robolectric, driven by system properties. A URL queues
 * a download through DownloadModule, lets WorkManager run it, then prints the emitted events and
 * the stored rows. An APK path calls installApk through the Expo definition and reports success as
 * the installer would. Every step prints what its promise settled with, which is what JavaScript
 * would receive. With neither property it prints usage and still passes.
 */
package com.ixtefen.gamehub

import android.content.pm.PackageInstaller
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.JavaOnlyArray
import com.ixtefen.gamehub.download.DownloadModule
import com.ixtefen.gamehub.download.DownloadPackage
import com.ixtefen.gamehub.stubs.ShadowArguments
import expo.modules.apkinstaller.ApkInstallerModule
import expo.modules.kotlin.AppContext
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/**
 * The example: plays the app's JavaScript and the system around both modules, on the input given
 * with -Durl=... (a download) and -Dapk=... (an .apk or .xapk to install). See the README.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class GameHubExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val url = System.getProperty("url")
        val apk = System.getProperty("apk")
        if (url == null && apk == null) {
            println("Give -Durl=http://127.0.0.1:8000/game.apk to download, -Dapk=/path/game.apk (or .xapk) to install.")
        }
        if (url != null) download(url)
        if (apk != null) install(apk)
    }

    private fun download(url: String) {
        // SynchronousExecutor runs WorkManager's internal tasks on the calling thread instead of a
        // background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val js = JsSide(app)
        val module = DownloadPackage().createNativeModules(js.reactContext).single() as DownloadModule
        // The file name is the URL's last path segment, or "download" when the URL ends in a
        // slash; for example, …/game.apk gives filesDir/downloads/game.apk.
        val path = File(app.filesDir, "downloads/" + url.substringAfterLast('/').ifEmpty { "download" })
        val promise = JsPromise()
        // The task id "example" is also the unique-work name looked up below.
        module.startDownload("example", url, path.path, path.name, "", "example", path.name, null, 0.0, promise.rn)
        println("startDownload -> ${promise.await()}")

        // The system's part: the network is there, so the work may run.
        val workManager = WorkManager.getInstance(app)
        val work = workManager.getWorkInfosForUniqueWork("example").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // Waits up to ten minutes because the transfer is real network traffic. Work ending in
        // FAILED or CANCELLED also counts as finished.
        waitFor(timeoutMs = 600_000) { workManager.getWorkInfoById(work.id).get()?.takeIf { it.state.isFinished } }

        for ((name, params) in js.events) println("event $name $params")
        val tasks = JsPromise().also { module.getAllDownloads(it.rn) }.await().value as JavaOnlyArray
        println("getAllDownloads -> $tasks")
    }

    private fun install(apk: String) {
        ShadowEnvironment.addExternalDir("sdcard")
        val module = ApkInstallerModule().apply { appContext = AppContext(app) }
        val promise = JsPromise()
        // Calls the function the way Expo does: looked up by name in the module definition, with
        // its arguments as a list.
        module.definition().asyncFunctions.getValue("installApk")(listOf(apk), promise.expo)
        // The system's part: the installer reports the committed session as installed.
        if (promise.settled == null) reportInstallResult(app, PackageInstaller.STATUS_SUCCESS, "Installed")
        println("installApk -> ${promise.await()}")
    }
}
