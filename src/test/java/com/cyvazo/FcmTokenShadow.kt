package com.cyvazo

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's Play services, as the test host gives them (like PlayServicesShadow): Firebase's instance id, which
 * gets its registration token from Play services, answers with the token Play services would hand this app.
 */
@Implements(FirebaseInstanceId::class)
class FcmTokenShadow {
    companion object {
        const val TOKEN = "fcm-registration-token-of-this-device"
    }

    @Implementation
    fun getInstanceId(): Task<InstanceIdResult> = Tasks.forResult(object : InstanceIdResult {
        override fun getId() = "device-instance-id"
        override fun getToken() = TOKEN
    })
}
