// Stand-in for Flutter's method channels (not served by any registry reached here).
// BinaryMessenger.send plays the Dart side: it calls a method on a named channel and
// the answer lands in the returned Reply.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun send(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
        return reply
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}

/** What the Dart side got back: a value, an error code, or notImplemented. */
class Reply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) { done = true; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; error = errorCode }
    override fun notImplemented() { done = true; notImplemented = true }
    override fun toString() = if (error != null) "error $error" else if (notImplemented) "notImplemented" else "$value"
}
