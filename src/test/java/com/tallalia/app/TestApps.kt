package com.tallalia.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

/** Installs [pkg] with a launcher activity that also takes browsable links of [scheme]. */
fun installApp(app: Application, pkg: String, scheme: String) {
    val packages = shadowOf(app.packageManager)
    packages.installPackage(PackageInfo().apply { packageName = pkg })
    val component = ComponentName(pkg, "$pkg.Main")
    packages.addActivityIfNotPresent(component)
    packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
    })
    packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_BROWSABLE)
        addDataScheme(scheme)
    })
}
