/*
 * Robolectric tests of ApkInstallerModule through its Expo definition. Synchronous functions are
 * called by name with an argument list, async ones with a recording JsPromise. Install tests play
 * the system installer through reportInstallResult, which needs exactly one open session. XAPK
 * inputs are zip files built on the fly, and deployed OBBs are checked under Android/obb on the
 * shadow external storage.
 */
package expo.modules.apkinstaller

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import com.ixtefen.gamehub.JsPromise
import com.ixtefen.gamehub.reportInstallResult
import expo.modules.kotlin.AppContext
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class ApkInstallerModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One module per test instance, with an AppContext over the Robolectric application.
     */
    private val definition = ApkInstallerModule().apply { appContext = AppContext(app) }.definition()
    private val installer = app.packageManager.packageInstaller

    // game.apk: a manifest alone, packaged by aapt, for package com.example.game.
    private val apkBytes = javaClass.getResourceAsStream("/game.apk")!!.readBytes()
    /**
     * Where the tests expect deployed OBBs: one folder per package under Android/obb on external
     * storage.
     */
    private val obbDir = File(Environment.getExternalStorageDirectory(), "Android/obb")

    @Before
    fun setUp() {
        // Robolectric lists no external storage volume until one is added; all-files access is
        // then granted until an app-op denies it.
        ShadowEnvironment.addExternalDir("sdcard")
    }

    /**
     * Sets the all-files-access app-op for this app's uid, so the module's permission checks
     * follow that mode.
     */
    private fun setAllFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode
    )

    /**
     * Returns the function's value directly, for functions that take no promise.
     */
    private fun call(name: String, vararg args: Any?) = definition.functions.getValue(name)(args.toList())

    private fun callAsync(name: String, vararg args: Any?) =
        JsPromise().also { definition.asyncFunctions.getValue(name)(args.toList(), it.expo) }

    private fun file(name: String, bytes: ByteArray) =
        File(app.filesDir, name).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /**
     * Entries are written in map order, and mapOf keeps insertion order.
     */
    private fun zip(name: String, entries: Map<String, ByteArray>): File {
        val file = File(app.filesDir, name)
        ZipOutputStream(file.outputStream()).use { out ->
            for ((entry, bytes) in entries) {
                out.putNextEntry(ZipEntry(entry))
                out.write(bytes)
            }
        }
        return file
    }

    private fun report(status: Int, message: String?, confirm: Intent? = null) =
        reportInstallResult(app, status, message, confirm)

    /**
     * Install calls resolve with a map holding success and message, plus obb on the split path.
     */
    private fun result(promise: JsPromise) = promise.await().value as Map<*, *>

    @Test
    fun installApk_commitsOneSessionAndResolvesWithTheInstallerResult() {
        val apk = file("my games/game.apk", apkBytes)

        val promise = callAsync("installApk", "file://" + apk.path.replace(" ", "%20"))
        // Idling shows that the promise stays open until the installer reports.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(promise.settled)

        report(PackageInstaller.STATUS_SUCCESS, "Installed OK")
        assertEquals(mapOf("success" to true, "message" to "Installed OK"), result(promise))
    }

    @Test
    fun installResult_waitsForTheUserAndReportsFailureWithTheInstallerMessage() {
        val promise = callAsync("installApk", file("game.apk", apkBytes).path)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")

        // The confirmation request starts the given intent and leaves the promise open; the next
        // report for the same session settles it.
        report(PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm)
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        assertNull(promise.settled)

        report(PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_CONFLICT")
        assertEquals(mapOf("success" to false, "message" to "INSTALL_FAILED_CONFLICT"), result(promise))
    }

    @Test
    fun installXapk_installsTheSplitsAndDeploysObbsUnderTheApkPackage() {
        val obb = ByteArray(5000) { it.toByte() }
        // The manifest names another package, yet the test expects the OBB under com.example.game,
        // the package the bundled game.apk declares.
        val xapk = zip(
            "game.xapk",
            mapOf(
                "manifest.json" to """{"package_name":"com.example.other"}""".toByteArray(),
                "com.example.game.apk" to apkBytes,
                "config.arm64_v8a.apk" to ByteArray(100),
                "Android/obb/com.example.game/obb_type_main.7.obb" to obb
            )
        )

        val promise = callAsync("installXapk", xapk.path)
        report(PackageInstaller.STATUS_SUCCESS, "Installed OK")

        val target = File(obbDir, "com.example.game")
        assertEquals(
            mapOf(
                "success" to true, "message" to "Installed OK",
                "obb" to mapOf(
                    "status" to "success", "deployedCount" to 1, "totalCount" to 1,
                    "targetDir" to target.absolutePath, "error" to null
                )
            ),
            result(promise)
        )
        // obb_type_main.7.obb is renamed to main.7.com.example.game.obb, in the form
        // kind.version.package.obb.
        assertTrue(File(target, "main.7.com.example.game.obb").readBytes().contentEquals(obb))
    }

    @Test
    fun obbDeploy_normalizesNamesAndFallsBackToTheManifestPackage() {
        // base.apk here is 100 zero bytes rather than an APK, and the test expects the OBBs under
        // the manifest's package.
        val xapk = zip(
            "names.xapk",
            mapOf(
                "manifest.json" to """{"package_name":"com.from.manifest"}""".toByteArray(),
                "base.apk" to ByteArray(100),
                "obb_type_PATCH.3.obb" to ByteArray(10),
                "data_main_12_v2.obb" to ByteArray(10),
                "main.5.com.other.obb" to ByteArray(10),
                "extra.obb" to ByteArray(10)
            )
        )

        val promise = callAsync("installXapk", xapk.path)
        report(PackageInstaller.STATUS_SUCCESS, "Installed OK")

        assertEquals(true, result(promise)["success"])
        // obb_type_PATCH.3.obb becomes patch.3.com.from.manifest.obb, and data_main_12_v2.obb
        // becomes main.12.com.from.manifest.obb. A name already in full form keeps its package,
        // and extra.obb, with no kind or version, keeps its name.
        assertEquals(
            setOf("patch.3.com.from.manifest.obb", "main.12.com.from.manifest.obb", "main.5.com.other.obb", "extra.obb"),
            File(obbDir, "com.from.manifest").list()!!.toSet()
        )
    }

    @Test
    fun installXapk_rejectsWithoutApksOrWithoutAllFilesAccessBeforeAnySession() {
        val noApk = callAsync("installXapk", zip("empty.xapk", mapOf("readme.txt" to ByteArray(1))).path)
        assertEquals("ERR_NO_APK", noApk.await().code)

        val withObb = zip("obb.xapk", mapOf("game.apk" to apkBytes, "main.1.com.example.game.obb" to ByteArray(10)))
        setAllFilesAccess(AppOpsManager.MODE_ERRORED)
        // With an OBB to deploy and all-files access denied, the call rejects before any session
        // is opened, as the empty session list shows.
        assertEquals("ERR_NEED_STORAGE_PERMISSION", callAsync("installXapk", withObb.path).await().code)
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test
    fun installEntryPoints_routeByFileTypeAndRejectAMissingFile() {
        assertEquals("ERR_FILE_NOT_FOUND", callAsync("installApk", "/no/such/game.apk").await().code)

        // An .xapk given to installApk takes the split way, which reports OBB status.
        val viaApk = callAsync("installApk", zip("Game.XAPK", mapOf("game.apk" to apkBytes)).path)
        report(PackageInstaller.STATUS_SUCCESS, "Installed OK")
        assertEquals("skipped", (result(viaApk)["obb"] as Map<*, *>)["status"])

        // An .apk given to installXapk takes the single way, which does not.
        installer.abandonSession(installer.allSessions.single().sessionId)
        val viaXapk = callAsync("installXapk", file("single.apk", apkBytes).path)
        report(PackageInstaller.STATUS_SUCCESS, "Installed OK")
        assertFalse("obb" in result(viaXapk))
    }

    @Test
    fun isInstalledAndGetInstalledVersion_readThePackageManager() {
        // Makes the package visible as installed, with versionName 1.2.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = "com.example.game"; versionName = "1.2" }
        )

        assertEquals(true, call("isInstalled", "com.example.game"))
        assertEquals(false, call("isInstalled", "com.example.absent"))
        assertEquals("1.2", call("getInstalledVersion", "com.example.game"))
        assertNull(call("getInstalledVersion", "com.example.absent"))
    }

    @Test
    fun launchApp_startsTheLaunchIntentInANewTask() {
        val main = ComponentName("com.example.game", "com.example.game.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        // A MAIN and LAUNCHER filter gives the package a launch intent; a package without one
        // makes launchApp return false.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )

        assertEquals(true, call("launchApp", "com.example.game"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(main, started.component)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(false, call("launchApp", "com.example.absent"))
    }

    @Test
    fun canInstallPackages_followsTheInstallUnknownAppsGrant() {
        // False until the shadow PackageManager allows package installs.
        assertEquals(false, call("canInstallPackages"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call("canInstallPackages"))
    }

    @Test
    fun manageExternalStorage_opensSettingsUntilGranted() {
        // While access is denied, the request opens the all-files-access settings page for this
        // package and reports launched. Once access is allowed, nothing is launched.
        setAllFilesAccess(AppOpsManager.MODE_ERRORED)
        assertEquals(false, call("hasManageExternalStoragePermission"))
        assertEquals(
            mapOf("granted" to false, "launched" to true),
            callAsync("requestManageExternalStoragePermission").await().value
        )
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals("package:com.ixtefen.gamehub", settings.dataString)

        setAllFilesAccess(AppOpsManager.MODE_ALLOWED)
        assertEquals(true, call("hasManageExternalStoragePermission"))
        assertEquals(
            mapOf("granted" to true, "launched" to false),
            callAsync("requestManageExternalStoragePermission").await().value
        )
    }

    @Test
    fun validateZip_countsEntriesAndReportsMissingEmptyAndBrokenFiles() {
        fun validate(path: String) = callAsync("validateZip", path).await().value as Map<*, *>

        // Two entries give entries 2, and a missing file and a zero-length file get fixed
        // messages. A file that is not a zip reports whatever non-empty error the reader gave.
        assertEquals(mapOf("valid" to true, "entries" to 2), validate(zip("ok.zip", mapOf("a" to ByteArray(1), "b" to ByteArray(1))).path))
        assertEquals(mapOf("valid" to false, "error" to "File not found"), validate("/no/such.zip"))
        assertEquals(mapOf("valid" to false, "error" to "File is empty"), validate(file("empty.zip", ByteArray(0)).path))
        val broken = validate(file("broken.zip", ByteArray(100) { 7 }).path)
        assertEquals(false, broken["valid"])
        assertTrue((broken["error"] as String).isNotEmpty())
    }
}
