// Stand-in for OneSignal's 3.x Android SDK, with only the members that ApplicationClass calls.
// Push delivery needs OneSignal's servers, Firebase and the app's OneSignal id, none of which is
// here: init keeps the options it was given and logs that no push service is reached.
package com.onesignal

import android.content.Context
import android.util.Log

object OneSignal {
    enum class OSInFocusDisplayOption { None, InAppAlert, Notification }

    class Builder internal constructor(val context: Context) {
        var inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert
        var unsubscribeWhenNotificationsAreDisabled = false

        fun inFocusDisplaying(displayOption: OSInFocusDisplayOption): Builder {
            inFocusDisplayOption = displayOption
            return this
        }

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean): Builder {
            unsubscribeWhenNotificationsAreDisabled = set
            return this
        }

        fun init() {
            initialized = this
            Log.i("OneSignal", "no push service here: notifications are not delivered")
        }
    }

    /** The options of the last init, or null before it. */
    var initialized: Builder? = null
        private set

    fun startInit(context: Context): Builder = Builder(context)
}
