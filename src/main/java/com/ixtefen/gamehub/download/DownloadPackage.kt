/*
 * Plugs the download module into React Native. Each createNativeModules call builds a new
 * DownloadModule on the given context, and no views are offered.
 */
package com.ixtefen.gamehub.download

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers GameHubDownload with React Native; the app's application lists this package.
 */
class DownloadPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(DownloadModule(reactContext))

    override fun createViewManagers(
        reactContext: ReactApplicationContext
    ): List<ViewManager<*, *>> = emptyList()
}
