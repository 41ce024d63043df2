// Stand-in for the Expo modules runtime's Module base class: the host hands each module its
// appContext, then reads the functions that definition() collects.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}
