/*
 * Starts the OneSignal push SDK when the app process is created, showing notifications while the
 * app is in the foreground and unsubscribing the device whenever notifications are turned off.
 */
package tr.com.dradavio

import android.app.Application
import com.onesignal.OneSignal

class ApplicationClass : Application() {

    public override fun onCreate() {
        super.onCreate()

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()
    }
}
