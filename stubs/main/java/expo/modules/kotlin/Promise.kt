// Stand-in for the Expo modules runtime's Promise, which no registry serves as a usable build:
// the members ApkInstallerModule calls. The caller of a collected AsyncFunction implements it.
package expo.modules.kotlin

/**
 * Declares only these two members; Expo's Promise interface also offers further resolve and reject
 * overloads.
 */
interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
