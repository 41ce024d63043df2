/*
 * Dispatches on the installer's status code. A confirmation request launches the system dialog and
 * settles nothing. Success and every other code settle the session's promise with a flag and
 * either the installer's message or a default text.
 */
package expo.modules.apkinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives the result of a session that ApkInstallerModule committed, through the PendingIntent
 * that carries SESSION_ID, and settles that session's promise.
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the installer's report carries a status; a broadcast without one is no result.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
        // Falls back to -1 when the committing intent carried no SESSION_ID.
        val sessionId = intent.getIntExtra("SESSION_ID", -1)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // The user has to confirm: show the system's dialog; the promise waits for the next
            // result of this session.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // A receiver's context is not an activity, so starting an activity from it needs a
                // new task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(confirm)
            }
            PackageInstaller.STATUS_SUCCESS ->
                ApkInstallerModule.resolveInstall(sessionId, true, message ?: "Installed")
            else ->
                ApkInstallerModule.resolveInstall(sessionId, false, message ?: "Installation failed")
        }
    }
}
