/*
 * Application subclass whose onCreate only runs the superclass's setup.
 */
package com.tallalia.app

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
