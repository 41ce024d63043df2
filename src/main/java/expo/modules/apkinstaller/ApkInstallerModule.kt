/*
 * Exposes to JavaScript an installer that takes a path to a single APK or an XAPK archive, writes
 * it into a PackageInstaller session, and commits that session with a broadcast PendingIntent
 * carrying the session id. An install promise is not settled when its AsyncFunction returns. It is
 * parked in pendingPromises under the session id, and resolveInstall later removes it and resolves
 * it with success, message and, for XAPK installs, the OBB outcome saved in pendingObbStatus. XAPK
 * handling copies APK entries to the cache and reads the package name from the first copy. It then
 * deploys any OBB entries to the shared obb folder before commit, and stops the install if that
 * deployment fails. Smaller functions query installed packages, launch apps, report or request
 * install and all-files-access permissions, and check that a file opens as a ZIP.
 */
package expo.modules.apkinstaller

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.json.JSONObject

/**
 * Per-install state lives in the companion, not the instance, so a session result can find its
 * promise by session id alone; entries are added only immediately before a session commit.
 */
class ApkInstallerModule : Module() {
    companion object {
        const val TAG = "ApkInstaller"
        /**
         * Set as the action of the intent built in commitSession, so the broadcast for a committed
         * session carries this action plus the SESSION_ID extra.
         */
        const val ACTION_INSTALL_RESULT = "expo.modules.apkinstaller.INSTALL_RESULT"
        // Synchronized: installs register from background threads while the receiver resolves on
        // the main thread.
        private val pendingPromises = java.util.Collections.synchronizedMap(mutableMapOf<Int, Promise>())
        /**
         * Filled only for XAPK sessions, next to the promise; single-APK installs never add an
         * entry, so their result map has no "obb" key.
         */
        private val pendingObbStatus = java.util.Collections.synchronizedMap(mutableMapOf<Int, Map<String, Any?>>())

        /**
         * Returns without effect when no promise is registered for the id, for example a second
         * result for the same session, because remove already took the entry. Both maps are
         * cleared for the id, so a resolved session leaves nothing behind. Example: session 42
         * from installXapk resolves to {success, message, obb: {status: "success", deployedCount:
         * 1, ...}}.
         */
        fun resolveInstall(sessionId: Int, success: Boolean, message: String) {
            val promise = pendingPromises.remove(sessionId) ?: return
            val obb = pendingObbStatus.remove(sessionId)
            val result = mutableMapOf<String, Any?>("success" to success, "message" to message)
            if (obb != null) result["obb"] = obb
            promise.resolve(result)
        }
    }

    /**
     * "ApkInstaller" is the module name seen from JavaScript; Events registers the onInstallResult
     * event name for it.
     */
    override fun definition() = ModuleDefinition {
        Name("ApkInstaller")
        Events("onInstallResult")

        // On the success path the promise is not resolved here; it is handed to the session and
        // settled later through resolveInstall. Only a failure before commit rejects it directly.
        AsyncFunction("installApk") { filePath: String, promise: Promise ->
            val context = appContext.reactContext ?: run {
                promise.reject("ERR_NO_CONTEXT", "React context unavailable", null)
                return@AsyncFunction
            }

            try {
                val file = resolveFile(filePath)
                if (!file.exists()) {
                    promise.reject("ERR_FILE_NOT_FOUND", "File not found: $filePath", null)
                    return@AsyncFunction
                }
                // Lowercasing makes the suffix test case-insensitive, so "Game.XAPK" also takes
                // the split path; any other name, whatever its extension, is installed as a single
                // APK.
                if (file.name.lowercase().endsWith(".xapk")) {
                    Log.d(TAG, "installApk: detected .xapk, delegating to split install")
                    installXapkInternal(file, context, promise)
                    return@AsyncFunction
                }

                Log.d(TAG, "installApk: ${file.absolutePath}, size=${file.length()}")
                installSingleApk(file, context, promise)
            } catch (e: Exception) {
                Log.e(TAG, "installApk error", e)
                promise.reject("ERR_INSTALL", e.message ?: "Installation failed", e)
            }
        }

        // Mirror of installApk: only names ending in ".apk" are diverted. Every other name is
        // opened as a ZIP, so a file that is not an archive throws in ZipFile and rejects with
        // ERR_INSTALL_XAPK.
        AsyncFunction("installXapk") { filePath: String, promise: Promise ->
            val context = appContext.reactContext ?: run {
                promise.reject("ERR_NO_CONTEXT", "React context unavailable", null)
                return@AsyncFunction
            }

            try {
                val file = resolveFile(filePath)
                if (!file.exists()) {
                    promise.reject("ERR_FILE_NOT_FOUND", "File not found: $filePath", null)
                    return@AsyncFunction
                }
                if (file.name.lowercase().endsWith(".apk")) {
                    Log.d(TAG, "installXapk: detected .apk, delegating to single install")
                    installSingleApk(file, context, promise)
                    return@AsyncFunction
                }

                installXapkInternal(file, context, promise)
            } catch (e: Exception) {
                Log.e(TAG, "installXapk error", e)
                promise.reject("ERR_INSTALL_XAPK", e.message ?: "XAPK installation failed", e)
            }
        }

        // Presence is decided only by whether getPackageInfo throws NameNotFoundException; other
        // exceptions are not caught here. Returns false when no React context exists.
        Function("isInstalled") { packageName: String ->
            val context = appContext.reactContext ?: return@Function false
            try {
                // API 33 and later take the PackageInfoFlags overload; older levels use the
                // int-flag overload, which is deprecated from 33 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(packageName, 0)
                }
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        // Returns null in three cases: no React context, package not installed, or an installed
        // package whose versionName is itself null.
        Function("getInstalledVersion") { packageName: String ->
            val context = appContext.reactContext ?: return@Function null
            try {
                val pkgInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(packageName, 0)
                }
                pkgInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

        // Returns false when the package has no launch intent, for example when it is not
        // installed or has no launcher activity.
        Function("launchApp") { packageName: String ->
            val context = appContext.reactContext ?: return@Function false
            val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                // The React context is used to start the activity, and a start from a non-Activity
                // context needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                true
            } else {
                false
            }
        }

        Function("canInstallPackages") {
            val context = appContext.reactContext ?: return@Function false
            // Android 8.0 introduced the per-app "install unknown apps" permission; before it
            // there is nothing to ask, so true is reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.packageManager.canRequestPackageInstalls()
            } else {
                true
            }
        }

        Function("hasManageExternalStoragePermission") {
            hasManageExternalStorage()
        }

        // Resolves a map with "granted" and "launched". A launched result means only that the
        // settings screen opened. The user's choice is not awaited, so callers must query
        // hasManageExternalStoragePermission again when they regain focus.
        AsyncFunction("requestManageExternalStoragePermission") { promise: Promise ->
            val context = appContext.reactContext ?: run {
                promise.reject("ERR_NO_CONTEXT", "React context unavailable", null)
                return@AsyncFunction
            }

            // Below Android 11 the all-files-access permission does not exist, so granted is
            // reported and no screen is opened.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                promise.resolve(mapOf("granted" to true, "launched" to false))
                return@AsyncFunction
            }

            if (android.os.Environment.isExternalStorageManager()) {
                promise.resolve(mapOf("granted" to true, "launched" to false))
                return@AsyncFunction
            }

            // Tries the per-app page first, addressed by a package: URI. If that activity cannot
            // be started it falls back to the general list. The promise is rejected only when both
            // attempts throw.
            try {
                val intent = Intent(
                    android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    android.net.Uri.parse("package:${context.packageName}")
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                promise.resolve(mapOf("granted" to false, "launched" to true))
            } catch (e: Exception) {
                Log.w(TAG, "Failed to open app-specific all-files-access settings", e)
                try {
                    val fallback = Intent(
                        android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                    )
                    fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(fallback)
                    promise.resolve(mapOf("granted" to false, "launched" to true))
                } catch (e2: Exception) {
                    promise.reject("ERR_OPEN_SETTINGS", "Cannot open all-files-access settings: ${e2.message}", e2)
                }
            }
        }

        // Never rejects: a missing file, an empty file and any ZipFile exception all resolve with
        // valid false and an error text. A readable archive resolves to, for example, valid true
        // with entries 3.
        AsyncFunction("validateZip") { filePath: String, promise: Promise ->
            try {
                val file = resolveFile(filePath)
                if (!file.exists()) {
                    promise.resolve(mapOf("valid" to false, "error" to "File not found"))
                    return@AsyncFunction
                }
                // A zero-length file is reported with its own message before ZipFile is tried.
                if (file.length() == 0L) {
                    promise.resolve(mapOf("valid" to false, "error" to "File is empty"))
                    return@AsyncFunction
                }
                ZipFile(file).use { zf ->
                    val entryCount = zf.entries().asSequence().count()
                    Log.d(TAG, "validateZip: ${file.name} OK, $entryCount entries")
                    promise.resolve(mapOf("valid" to true, "entries" to entryCount))
                }
            } catch (e: Exception) {
                Log.w(TAG, "validateZip: ${e.message}")
                promise.resolve(mapOf("valid" to false, "error" to (e.message ?: "Unknown error")))
            }
        }
    }

    private fun resolveFile(filePath: String): File {
        var path = filePath
        if (path.startsWith("file://")) {
            path = path.removePrefix("file://")
            // A file URI escapes more than spaces, for example "(" as %28, so every escape is
            // decoded. A plain path, which may hold a literal "%", has only %20 turned into a space.
            path = android.net.Uri.decode(path)
        } else {
            path = path.replace("%20", " ")
        }
        return File(path)
    }

    /**
     * Streams the whole file into a full-install session as one entry named "base.apk", with the
     * session size set to the file length. The promise is registered only after the copy succeeds,
     * so a failed copy leaves no map entry behind.
     */
    private fun installSingleApk(file: File, context: Context, promise: Promise) {
        val packageInstaller = context.packageManager.packageInstaller
        val sessionId = packageInstaller.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setSize(file.length())
            }
        )
        val session = packageInstaller.openSession(sessionId)
        // A failed copy abandons the session, as the split install does, then rethrows to the
        // AsyncFunction catch, which rejects the promise.
        try {
            FileInputStream(file).use { inStream ->
                session.openWrite("base.apk", 0, file.length()).use { outStream ->
                    inStream.copyTo(outStream, bufferSize = 65536)
                    // fsync flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(outStream)
                }
            }
        } catch (e: Exception) {
            session.abandon()
            throw e
        }
        // Registration must come before commitSession so the result for this session id can find
        // its promise.
        pendingPromises[sessionId] = promise
        commitSession(context, session, sessionId)
    }

    /**
     * Runs its steps in a fixed order. First it reads optional manifest.json and lists the .apk
     * and .obb entries. Then it copies the APKs to the cache, resolves the package name and checks
     * storage permission. Last it writes the session, deploys the OBB files and commits. Exits
     * before the session exists reject without creating one; exits after it abandon the session.
     * The finally block closes the ZIP and deletes the cached copies on every path, including
     * success.
     */
    private fun installXapkInternal(file: File, context: Context, promise: Promise) {
        Log.d(TAG, "installXapk: ${file.absolutePath}, size=${file.length()}")

        // Opened outside the try, so a file that is not a ZIP throws before there is anything to
        // clean up. The list is declared before the try so the finally block can delete whatever
        // was copied.
        val zipFile = ZipFile(file)
        val extractedApkFiles = mutableListOf<File>()
        try {
            // manifest.json: used for package context and diagnostics.
            var manifestPackageName: String? = null
            val manifestEntry = zipFile.getEntry("manifest.json")
            if (manifestEntry != null) {
                val manifestJson = zipFile.getInputStream(manifestEntry).bufferedReader().use { reader -> reader.readText() }
                val json = JSONObject(manifestJson)
                // optString yields an empty string for a missing key, and takeIf turns blank
                // values into null so only a real name is kept. A malformed manifest.json throws
                // JSONException, which ends the install through the caller's catch.
                manifestPackageName = json.optString("package_name").takeIf { !it.isNullOrBlank() }
                Log.d(TAG, "XAPK manifest: packageName=$manifestPackageName")
            }

            // List APK and OBB entries.
            val apkEntries = zipFile.entries().asSequence()
                .filter { it.name.lowercase().endsWith(".apk") }
                .toList()
            val obbEntries = zipFile.entries().asSequence()
                .filter { it.name.lowercase().endsWith(".obb") }
                .toList()

            // The finally block closes the ZIP again, inside runCatching.
            if (apkEntries.isEmpty()) {
                zipFile.close()
                promise.reject("ERR_NO_APK", "No APK files found in XAPK", null)
                return
            }

            var totalApkSize = 0L
            // ZipEntry.size is -1 when the archive does not record it, and coerceAtLeast(0) keeps
            // such entries from lowering the total. Example: sizes 5000000, -1 and 200000 give
            // 5200000. If every size is unknown the total is 0 and setSize is skipped later.
            for (e in apkEntries) { totalApkSize += e.size.coerceAtLeast(0) }
            Log.d(TAG, "XAPK: ${apkEntries.size} APK(s) totalSize=$totalApkSize, ${obbEntries.size} OBB(s)")

            // Copy APK entries to internal cache for PackageInstaller session.
            val apkEntryMap = mutableMapOf<ZipEntry, File>()
            for (entry in apkEntries) {
                // The directory part is dropped, so "splits/config.arm64_v8a.apk" becomes
                // "config.arm64_v8a.apk"; the timestamp prefix keeps the cache name apart from
                // copies made by earlier runs.
                val outName = entry.name.substringAfterLast("/")
                val outFile = File(context.cacheDir, "xapk_${System.currentTimeMillis()}_${outName}")
                FileOutputStream(outFile).use { out ->
                    zipFile.getInputStream(entry).use { inputStream ->
                        inputStream.copyTo(out, bufferSize = 65536)
                    }
                }
                extractedApkFiles.add(outFile)
                // mutableMapOf keeps insertion order, so session writes follow archive order and
                // values.first() is the first APK listed in the archive.
                apkEntryMap[entry] = outFile
            }

            // Resolve the package name from the APK binary.
            // manifest.json package_name can differ from the actual APK
            // packageName inside the archive; OBB deploy uses the APK value.
            val firstApkPkg = getApkPackageName(context, apkEntryMap.values.first())
            // Example: manifest "com.a" and parsed APK "com.b" give "com.b". A null parse gives
            // "com.a". With both null the result is null, the permission pre-flight is skipped and
            // OBB deployment is reported as skipped.
            val effectivePackageName = firstApkPkg ?: manifestPackageName

            if (firstApkPkg != null && manifestPackageName != null
                && firstApkPkg != manifestPackageName) {
                Log.w(TAG, "XAPK package mismatch: manifest=$manifestPackageName, apk=$firstApkPkg -- using APK package name for OBB deployment")
            }
            Log.d(TAG, "Resolved install package: $effectivePackageName")

            // If XAPK has OBB files, pre-flight check the all-files-access
            // permission and abort before session creation. extractObbFiles
            // checks the permission again.
            if (obbEntries.isNotEmpty() && effectivePackageName != null &&
                !hasManageExternalStorage()) {
                zipFile.close()
                promise.reject(
                    "ERR_NEED_STORAGE_PERMISSION",
                    "OBB deployment requires \"All files access\" permission. " +
                        "Grant it in Settings > Apps > GameHub > Permissions and try again.",
                    null
                )
                return
            }

            // Create PackageInstaller split session.
            val packageInstaller = context.packageManager.packageInstaller
            // All APKs from the archive go into one full-install session, each under its own name,
            // so they are committed together as one install.
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            // The size hint is set only when at least one entry reported a size.
            if (totalApkSize > 0) params.setSize(totalApkSize)
            val sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)

            try {
                // Write each APK as a separate split.
                for ((entry, srcFile) in apkEntryMap) {
                    val outName = entry.name.substringAfterLast("/")
                    // The length comes from the cached copy rather than entry.size, so entries
                    // with an unknown ZIP size still declare an exact byte count.
                    val byteCount = srcFile.length()
                    Log.d(TAG, "Writing APK entry: name=$outName, size=$byteCount")
                    session.openWrite(outName, 0, byteCount).use { out ->
                        FileInputStream(srcFile).use { inputStream ->
                            inputStream.copyTo(out, bufferSize = 65536)
                        }
                        session.fsync(out)
                    }
                }

                // Deploy OBB and require success before committing the install.
                val obbResult =
                    if (obbEntries.isEmpty()) {
                        ObbResult.skipped("No OBB entries in XAPK")
                    } else if (!effectivePackageName.isNullOrBlank()) {
                        extractObbFiles(zipFile, obbEntries, effectivePackageName)
                    } else {
                        ObbResult.skipped("Could not resolve package name from APK or manifest")
                    }

                // Only "failed" stops the install; "skipped" still commits. Because deployment
                // runs before commit, a failure abandons the session and installs nothing. OBB
                // files already written stay on disk; only the failing file is deleted, by
                // extractObbFiles.
                if (obbResult.status == "failed") {
                    session.abandon()
                    zipFile.close()
                    Log.e(TAG, "OBB deploy failed: ${obbResult.errorMessage}")
                    promise.reject(
                        "ERR_OBB_DEPLOY_FAILED",
                        obbResult.errorMessage ?: "OBB deployment failed",
                        null
                    )
                    return
                }

                // Both entries are stored before commit so the session's result can pick up the
                // promise and the OBB summary together.
                pendingPromises[sessionId] = promise
                pendingObbStatus[sessionId] = obbResult.toMap()
                commitSession(context, session, sessionId)
            } catch (e: Exception) {
                // Covers any exception after openSession, including a failed split write. The
                // session is abandoned and the exception is rethrown to the AsyncFunction catch,
                // which rejects the promise.
                session.abandon()
                throw e
            }
        } finally {
            // runCatching keeps a cleanup error from replacing the exception in flight; the
            // early-return paths that already closed the ZIP reach this close a second time.
            runCatching { zipFile.close() }
            // Remove the extracted APK copies from the cache.
            for (extracted in extractedApkFiles) {
                runCatching { extracted.delete() }
            }
        }
    }

    /**
     * Normalize an OBB filename to the expansion file naming
     * convention: `{main|patch}.{version}.{packageName}.obb`.
     *
     * Returns the original name unchanged when it already matches.
     * Names matching no known pattern are returned unchanged.
     */
    private fun normalizeObbFileName(rawName: String, packageName: String): String {
        // The type must be lowercase, the version digits only, and the middle part letters,
        // digits, underscores or dots. A matching name is kept even when its middle part differs
        // from packageName.
        val canonicalPattern = Regex("^(main|patch)\\.\\d+\\.[A-Za-z0-9_.]+\\.obb$")
        if (canonicalPattern.matches(rawName)) return rawName

        // XAPK exporter names: obb_type_main.VERSION.obb / obb_type_patch.VERSION.obb.
        val exporterMatch = Regex("^obb_type_(main|patch)\\.(\\d+)\\.obb$", RegexOption.IGNORE_CASE)
            .matchEntire(rawName)
        // Example: "OBB_TYPE_MAIN.77.obb" with package "com.x" gives "main.77.com.x.obb"; the type
        // is lowercased whatever its case in the input.
        if (exporterMatch != null) {
            val type = exporterMatch.groupValues[1].lowercase()
            val version = exporterMatch.groupValues[2]
            return "$type.$version.$packageName.obb"
        }

        // Best-effort conversion for other names like prefix_main_123_suffix.obb.
        val bestEffortMatch = Regex("^(?:.*[_.])?(main|patch)[_.](\\d+)(?:[_.].*)?\\.obb$", RegexOption.IGNORE_CASE)
            .matchEntire(rawName)
        // Example: "game_patch_12_v2.obb" gives "patch.12.com.x.obb". The type word must start the
        // name or follow "_" or ".", so "domain_5.obb" matches no pattern and is returned as is.
        if (bestEffortMatch != null) {
            val type = bestEffortMatch.groupValues[1].lowercase()
            val version = bestEffortMatch.groupValues[2]
            return "$type.$version.$packageName.obb"
        }

        return rawName
    }

    /**
     * Extract the Android package name from a staged APK file. This is
     * the source for OBB deployment paths: manifest.json package_name can
     * differ from the actual APK package attribute.
     *
     * @return Package name, or null when the APK cannot be parsed.
     */
    private fun getApkPackageName(context: Context, apkFile: File): String? {
        return try {
            val pkgInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            }
            // getPackageArchiveInfo returns null for a file it cannot parse; that null and any
            // thrown exception both end as a null result.
            pkgInfo?.packageName
        } catch (e: Exception) {
            Log.w(TAG, "Failed to resolve package name from APK: ${e.message}")
            null
        }
    }

    /**
     * Below Android 11 the all-files-access permission does not exist, so true is returned and
     * callers find out about storage access only when they write.
     */
    private fun hasManageExternalStorage(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.os.Environment.isExternalStorageManager()
        } else {
            true
        }
    }

    /**
     * status is "success", "failed" or "skipped" wherever this class builds one. toMap publishes
     * errorMessage under the key "error", and resolveInstall nests that map under "obb".
     */
    private data class ObbResult(
        val status: String,
        val deployedCount: Int,
        val totalCount: Int,
        val targetDir: String? = null,
        val errorMessage: String? = null
    ) {
        fun toMap(): Map<String, Any?> = mapOf(
            "status" to status,
            "deployedCount" to deployedCount,
            "totalCount" to totalCount,
            "targetDir" to targetDir,
            "error" to errorMessage
        )

        companion object {
            // A skipped result reports zero counts and puts the reason in errorMessage, even
            // though it is not a failure.
            fun skipped(reason: String): ObbResult =
                ObbResult("skipped", 0, 0, null, reason)
        }
    }

    /**
     * Extract OBB files to /sdcard/Android/obb/{packageName}/.
     *
     * Requires MANAGE_EXTERNAL_STORAGE on Android 11+. If permission is
     * missing or any extraction fails, a failed result is returned so the
     * install stops with a user-actionable error.
     *
     * File size is verified after each write so partial failures are caught.
     */
    private fun extractObbFiles(
        zipFile: ZipFile,
        obbEntries: List<ZipEntry>,
        packageName: String
    ): ObbResult {
        // Below Android 11 hasManageExternalStorage() is always true and the
        // write is attempted directly.
        if (!hasManageExternalStorage()) {
            return ObbResult(
                status = "failed",
                deployedCount = 0,
                totalCount = obbEntries.size,
                errorMessage = "MANAGE_EXTERNAL_STORAGE permission not granted"
            )
        }

        // The target is built under the primary external storage root returned by
        // getExternalStorageDirectory.
        val obbRootDir = File(android.os.Environment.getExternalStorageDirectory(), "Android/obb")
        val obbBaseDir = File(obbRootDir, packageName)

        // Canonical paths resolve "..", so a package name such as "../data" resolves to
        // Android/data and is rejected. An empty name resolves to the root itself, which also
        // fails the test.
        if (!isInsideDir(obbRootDir, obbBaseDir)) {
            return ObbResult(
                status = "failed",
                deployedCount = 0,
                totalCount = obbEntries.size,
                errorMessage = "Invalid package name for OBB deployment: $packageName"
            )
        }

        if (!obbBaseDir.exists()) {
            obbBaseDir.mkdirs()
        }

        // The return value of mkdirs is not used; the directory's existence is rechecked instead,
        // and its absence ends deployment before any file is written.
        if (!obbBaseDir.exists()) {
            return ObbResult(
                status = "failed",
                deployedCount = 0,
                totalCount = obbEntries.size,
                targetDir = obbBaseDir.absolutePath,
                errorMessage = "Cannot create OBB directory: ${obbBaseDir.absolutePath}"
            )
        }

        // Rename to type.version.packageName.obb at extraction time.
        var deployedCount = 0
        for (entry in obbEntries) {
            val rawName = entry.name.substringAfterLast("/")
            val obbFileName = normalizeObbFileName(rawName, packageName)
            if (obbFileName != rawName) {
                Log.d(TAG, "Renaming OBB for LVL convention: $rawName -> $obbFileName")
            }
            val obbFile = File(obbBaseDir, obbFileName)
            // Each target file gets the same containment check against the package folder before
            // anything is opened for writing.
            if (!isInsideDir(obbBaseDir, obbFile)) {
                return ObbResult(
                    status = "failed",
                    deployedCount = deployedCount,
                    totalCount = obbEntries.size,
                    targetDir = obbBaseDir.absolutePath,
                    errorMessage = "Invalid OBB file name: $obbFileName"
                )
            }
            val expectedSize = entry.size

            // Deployment is additive: only skip write when the uncompressed ZIP
            // entry size matches an existing file. Never delete sibling OBBs.
            // If expectedSize is unknown (-1), fall through to re-extract because
            // we cannot verify the existing file is valid.
            if (expectedSize > 0 && obbFile.exists() && obbFile.length() == expectedSize) {
                Log.d(TAG, "OBB already deployed, skipping write: ${obbFile.absolutePath} (size=$expectedSize)")
                // Files already present with the right size count as deployed, so deployedCount
                // can reach totalCount without a single write.
                deployedCount++
                continue
            }

            Log.d(TAG, "Extracting OBB: ${entry.name} -> ${obbFile.absolutePath} (expected=$expectedSize)")
            try {
                zipFile.getInputStream(entry).use { inputStream ->
                    FileOutputStream(obbFile).use { out ->
                        inputStream.copyTo(out, bufferSize = 65536)
                        // Syncing the descriptor forces the data to storage before the size check
                        // below reads the file length.
                        out.fd.sync()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "OBB write failed: $obbFileName", e)
                runCatching { obbFile.delete() }
                // Permission errors are recognised only by "EACCES" or "Permission denied" in the
                // exception message and get a guidance text; any other failure passes its raw
                // message on.
                val errorMessage =
                    if (e.message?.contains("EACCES", ignoreCase = true) == true ||
                        e.message?.contains("Permission denied", ignoreCase = true) == true
                    ) {
                    "Cannot write OBB to ${obbBaseDir.absolutePath} on this Android version. " +
                        "The system blocks third-party writes to other apps' OBB folders. " +
                        "Please install $packageName from Play Store first, or delete the existing " +
                        "$obbFileName and retry."
                } else {
                    "OBB write failed for $obbFileName: ${e.message}"
                }
                return ObbResult(
                    status = "failed",
                    deployedCount = deployedCount,
                    totalCount = obbEntries.size,
                    targetDir = obbBaseDir.absolutePath,
                    errorMessage = errorMessage
                )
            }

            if (!obbFile.exists()) {
                return ObbResult(
                    status = "failed",
                    deployedCount = deployedCount,
                    totalCount = obbEntries.size,
                    targetDir = obbBaseDir.absolutePath,
                    errorMessage = "OBB file missing after write: $obbFileName"
                )
            }

            val actualSize = obbFile.length()
            // The uncompressed entry size, when known, must match the written file.
            if (expectedSize > 0 && actualSize != expectedSize) {
                // Example: an entry of 104857600 bytes that yields a 104000000-byte file is
                // deleted and reported with both numbers. An entry of unknown size (-1) skips this
                // comparison.
                runCatching { obbFile.delete() }
                return ObbResult(
                    status = "failed",
                    deployedCount = deployedCount,
                    totalCount = obbEntries.size,
                    targetDir = obbBaseDir.absolutePath,
                    errorMessage = "OBB size mismatch for $obbFileName: expected=$expectedSize actual=$actualSize"
                )
            }
            // Incremented only after the existence check and the size check pass.
            deployedCount++
        }

        Log.d(TAG, "OBB deploy OK: $deployedCount/${obbEntries.size} -> ${obbBaseDir.absolutePath}")
        return ObbResult(
            status = "success",
            deployedCount = deployedCount,
            totalCount = obbEntries.size,
            targetDir = obbBaseDir.absolutePath,
            errorMessage = null
        )
    }

    /**
     * canonicalPath resolves ".." and symbolic links before comparing. The separator suffix means
     * "/a/obb2" is not inside "/a/obb", and a directory does not count as inside itself.
     */
    private fun isInsideDir(baseDir: File, target: File): Boolean {
        val basePath = baseDir.canonicalPath
        val targetPath = target.canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }

    /**
     * The session id doubles as the PendingIntent request code, so each session gets its own
     * broadcast. FLAG_UPDATE_CURRENT replaces the extras of a matching earlier intent.
     */
    private fun commitSession(context: Context, session: PackageInstaller.Session, sessionId: Int) {
        val intent = Intent(context, InstallReceiver::class.java).apply {
            action = ACTION_INSTALL_RESULT
            putExtra("SESSION_ID", sessionId)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            sessionId,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 and later require an explicit mutability flag; it is mutable so the
                // installer can add its status extras to the broadcast intent.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        session.commit(pendingIntent.intentSender)
        // Closing releases this process's handle only; the committed install continues in the
        // system, and its outcome arrives through the broadcast.
        session.close()
    }
}
