// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging). The real library
// is served only as an AAR whose token and push delivery need Google Play services and Google's
// servers, which these machines lack. It holds only the members the app calls.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
  // This process's push token, made here once.
  val token: Task<String> get() = Task(processToken)

  companion object {
    private val instance = FirebaseMessaging()
    private val processToken = UUID.randomUUID().toString()

    fun getInstance(): FirebaseMessaging = instance
  }
}

// What the push service hands to the app; here a caller hands it in directly.
abstract class FirebaseMessagingService : Service() {
  open fun onMessageReceived(message: RemoteMessage) {}

  open fun onNewToken(token: String) {}

  override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
