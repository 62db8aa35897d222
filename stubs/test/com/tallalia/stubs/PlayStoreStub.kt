// Stand-in for the Play Store's install-referrer service, under Robolectric: installs
// com.android.vending with its referrer service, and answers the real client's bind with the
// referrer that its caller gives.
package com.tallalia.stubs

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

/**
 * Registers a fake com.android.vending referrer service in Robolectric, bound to a Binder
 * answering only install_referrer, without the timestamps Play also returns.
 */
object PlayStoreStub {

    private const val PACKAGE = "com.android.vending"

    fun install(app: Application, referrer: String) {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            @Suppress("DEPRECATION")
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        val service = ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        packageManager.addServiceIfNotPresent(service)
        packageManager.addIntentFilterForService(
            service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
        })
    }
}
