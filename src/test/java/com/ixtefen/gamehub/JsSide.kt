/*
 * Stands in for the JavaScript end of both bridges. JsSide's context answers getJSModule with a
 * dynamic proxy, so native emit calls land in events as name and payload pairs. JsPromise
 * implements both promise interfaces with one proxy and records how it was settled.
 * reportInstallResult and waitFor drive Robolectric's main looper, where posted work and
 * broadcasts are delivered.
 */
package com.ixtefen.gamehub

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.apkinstaller.ApkInstallerModule
import expo.modules.apkinstaller.InstallReceiver
import expo.modules.kotlin.Promise as ExpoPromise
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/**
 * Plays the JavaScript side for the tests and the example: a React context whose
 * RCTDeviceEventEmitter records each event it is given.
 */
class JsSide(app: Context) {
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    val reactContext = object : ReactApplicationContext(app) {
        // Every method of any requested JS module returns null; only emit is recorded, from its
        // first two arguments.
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
                if (method.name == "emit") events.add(args[0] as String to args[1])
                null
            })
    }
}

/** What a promise was settled with: the resolved value, or the reject code and message. */
data class Settled(val value: Any?, val code: String? = null, val message: String? = null)

/** A promise for either bridge, React Native's or Expo's, that records how it was settled. */
class JsPromise {
    /**
     * Written by the proxy on whichever thread settles the promise; volatile so that await's
     * polling loop sees the write.
     */
    @Volatile
    var settled: Settled? = null
        private set

    /**
     * Matching by method name covers every resolve and reject overload of both interfaces; any
     * other call is ignored.
     */
    private val proxy = Proxy.newProxyInstance(
        javaClass.classLoader,
        arrayOf(Promise::class.java, ExpoPromise::class.java)
    ) { _, method, args ->
        when (method.name) {
            "resolve" -> settled = Settled(args[0])
            "reject" -> settled = Settled(null, args[0] as? String, args.getOrNull(1) as? String)
        }
        null
    }

    val rn get() = proxy as Promise
    val expo get() = proxy as ExpoPromise

    fun await(): Settled = waitFor { settled }
}

/**
 * Plays the system installer: fills the status of the app's only open session into the intent
 * that session was committed with.
 */
fun reportInstallResult(app: Context, status: Int, message: String?, confirm: Intent? = null) {
    // FLAG_NO_CREATE returns the PendingIntent already registered with this request code (the
    // session id), target and action, or null if there is none. FLAG_MUTABLE lets send fill in the
    // extras.
    val committed = PendingIntent.getBroadcast(
        app,
        app.packageManager.packageInstaller.allSessions.single().sessionId,
        Intent(app, InstallReceiver::class.java).setAction(ApkInstallerModule.ACTION_INSTALL_RESULT),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
    )!!
    committed.send(
        app, 0,
        Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
            .putExtra(Intent.EXTRA_INTENT, confirm)
    )
    // The broadcast is delivered on the main looper, so idling it runs InstallReceiver before this
    // returns.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until probe gives a value, for at most timeoutMs. */
fun <T : Any> waitFor(timeoutMs: Long = 15_000, probe: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        // The deadline is checked only after a probe, so a value that is ready on the last pass
        // still wins.
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}
