package com.dexterous.flutterlocalnotifications

import android.os.Build
import android.webkit.WebSettings
import androidx.annotation.RequiresApi

object b_2 {

    /** Turns off safe browsing, the one WebSettings setter that API 26 added. */
    @RequiresApi(Build.VERSION_CODES.O)
    fun t(settings: WebSettings) {
        settings.safeBrowsingEnabled = false
    }
}
