// Stand-in for the Expo modules runtime's definition DSL. It collects a module's name, events and
// functions, so that a caller (the host, a test, the example) can call each function by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    /** Synchronous functions: arguments in, result out. */
    val functions: Map<String, (List<Any?>) -> Any?>,
    /** Asynchronous functions: they settle the promise passed after the arguments. */
    val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>
)

class ModuleDefinitionBuilder {
    private var name = ""
    private val events = mutableListOf<String>()
    private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
    private val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events.addAll(names)
    }

    @JvmName("FunctionWithoutArguments")
    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    @Suppress("UNCHECKED_CAST")
    fun <P0> Function(name: String, body: (P0) -> Any?) {
        // Extra arguments are ignored and none is converted, unlike Expo's runtime, which checks
        // the argument count and converts each argument to its declared type.
        functions[name] = { args -> body(args[0] as P0) }
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        asyncFunctions[name] = { _, promise -> body(promise) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
        asyncFunctions[name] = { args, promise -> body(args[0] as P0, promise) }
    }

    fun build() = ModuleDefinitionData(name, events, functions, asyncFunctions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
