/*
 * Builds one PopupWebView per Flutter platform view from creation arguments decoded by the
 * standard codec.
 */
package com.tallalia.app

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class PopupWebViewFactory(
    private val context: Context,
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Missing or mistyped arguments give an empty URL, which loads nothing, and no headers;
        // the view gets create's context, not the stored one.
        val params = args as? Map<String, Any?> ?: emptyMap()
        val url = params["url"] as? String ?: ""
        val headers = params["headers"] as? Map<String, String> ?: emptyMap()
        return PopupWebView(context, url, headers, messenger)
    }
}
