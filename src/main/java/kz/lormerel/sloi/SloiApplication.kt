/*
 * Registers one lifecycle listener at app start that reports activity starts and stops to
 * InternalUiState, ignoring resume, pause and state saving.
 */
package kz.lormerel.sloi

import android.app.Activity
import android.app.Application
import android.os.Bundle

class SloiApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Creation is reported as a start too, so a new activity calls activityStarted twice.
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) = InternalUiState.activityStarted(activity)
            override fun onActivityStarted(activity: Activity) = InternalUiState.activityStarted(activity)
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = InternalUiState.activityStopped(activity)
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            // Destruction also reports a stop, like onActivityStopped.
            override fun onActivityDestroyed(activity: Activity) = InternalUiState.activityStopped(activity)
        })
    }
}
