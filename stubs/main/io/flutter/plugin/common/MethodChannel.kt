// Stand-in for Flutter's method channels (the Flutter engine is served by no registry here): calls
// pass between the app and the Dart side as they are, with no encoding.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun send(channel: String, call: MethodCall)
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}

class MethodCall(val method: String, val arguments: Any?) {

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?

    override fun toString() = "$method $arguments"
}

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
