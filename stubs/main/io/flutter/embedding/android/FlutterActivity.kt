// Stand-in for Flutter's FlutterActivity (the Flutter engine is served by no registry here). Like
// Flutter's, its onCreate makes a FlutterEngine and calls configureFlutterEngine before it returns,
// and its onStart runs the Dart entrypoint.
// No Dart code runs: tests and the start example play the Dart side through flutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    override fun onStart() {
        super.onStart()
        flutterEngine?.dartExecutor?.isExecutingDart = true
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
