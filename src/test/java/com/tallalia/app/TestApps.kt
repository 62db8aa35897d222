package com.tallalia.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import com.kakao.ad.tracker.KakaoAdTracker
import com.kakao.ad.tracker.sender
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Forgets the tracker's state, as a new process would. */
fun newProcess() {
    KakaoAdTracker.appKey = null
    KakaoAdTracker.referrer = null
    sender = null
}

/** Launches MainActivity as Android would, with [link] as the intent's data. */
fun launch(link: String? = null): ActivityController<MainActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setData(link?.let(Uri::parse))
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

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
