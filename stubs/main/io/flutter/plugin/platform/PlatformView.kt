// Stand-in for Flutter's platform views (the Flutter engine is served by no registry here). The
// registry is the Dart side's way in: createView makes a view through its registered factory, as the
// engine does when Dart shows one.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?

    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewsController(context: Context) {
    val registry = PlatformViewRegistry(context)
}

class PlatformViewRegistry(private val context: Context) {

    private val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    fun createView(viewTypeId: String, viewId: Int, args: Any?, context: Context = this.context): PlatformView =
        factories.getValue(viewTypeId).create(context, viewId, args)
}
