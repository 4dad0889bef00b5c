/*
 * Stand-in for the Flutter embedding's method channels, which no registry serves. It holds only
 * what the app calls, and a messenger through which a caller playing the Dart side invokes a
 * method on a named channel and reads the reply.
 */
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }
}

/** The Dart side's end: keeps the handler of each channel and records every reply to a call. */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    class Reply : MethodChannel.Result {
        val answers = ArrayList<String>()
        var value: Any? = null

        override fun success(result: Any?) {
            value = result
            answers.add("value: $result")
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answers.add("error: $errorCode $errorMessage")
        }

        override fun notImplemented() {
            answers.add("not implemented")
        }
    }

    fun invoke(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }
}
