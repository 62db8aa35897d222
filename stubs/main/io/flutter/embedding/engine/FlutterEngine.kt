// Stand-in for Flutter's FlutterEngine and DartExecutor (the Flutter engine is served by no registry
// here). DartExecutor is the Dart side's way in: it calls a channel's handler and keeps the reply,
// and keeps what the app sends to Dart. Like Flutter's engine, it drops what is sent to Dart before
// the Dart entrypoint runs, which FlutterActivity starts in onStart.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context)
}

class DartExecutor : BinaryMessenger {

    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    /** Each call that the app sent to Dart, in order, with its channel's name. */
    val sentToDart = CopyOnWriteArrayList<Pair<String, MethodCall>>()

    val binaryMessenger: BinaryMessenger get() = this

    var isExecutingDart = false
        internal set

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        if (isExecutingDart) sentToDart.add(channel to call)
    }

    /** The Dart side calls [method] on [channel]; a channel with no handler answers notImplemented. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** The reply as the Dart side reads it: "success value", "error CODE message" or "notImplemented". */
    class Reply : MethodChannel.Result {
        var text: String? = null
            private set

        override fun success(result: Any?) {
            text = "success $result"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            text = "error $errorCode $errorMessage"
        }

        override fun notImplemented() {
            text = "notImplemented"
        }
    }
}
