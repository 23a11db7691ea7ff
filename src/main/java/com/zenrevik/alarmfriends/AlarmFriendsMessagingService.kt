/*
 * Handles incoming push messages: only remote alarm requests are acted on. Each request is parsed,
 * scheduled locally, and its outcome ("scheduled" or "failed") is posted back to the server on a
 * new thread. A refreshed push token is re-registered, but only while a session exists. Network
 * failures are swallowed.
 */
package com.zenrevik.alarmfriends

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AlarmFriendsMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    // Other message types are dropped without any acknowledgement.
    if (message.data["type"] != "remote_alarm_request") return
    val prefs = AlarmPrefs(this)
    runCatching { RemoteAlarmPayload.fromData(message.data) }
      .onSuccess { payload ->
        runCatching {
          val platformId = RemoteAlarmScheduler(this).schedule(payload)
          acknowledge(payload.commandId, "scheduled", platformId, null, prefs)
        }.onFailure { error ->
          acknowledgeFailure(payload.commandId, error.message ?: "Android scheduling failed", prefs)
        }
      }
      .onFailure { error ->
        acknowledgeFailure(message.data["commandId"], error.message ?: "Invalid FCM payload", prefs)
      }
  }

  override fun onNewToken(token: String) {
    val prefs = AlarmPrefs(this)
    // With no signed-in session, the new token is not registered here.
    if (prefs.sessionToken.isNullOrBlank()) return
    Thread {
      runCatching {
        AlarmFriendsApi(this, prefs.baseUrl, prefs.sessionToken).registerAndroidDevice(token, prefs.displayName)
      }
    }.start()
  }

  private fun acknowledgeFailure(commandId: String?, error: String, prefs: AlarmPrefs) {
    if (commandId.isNullOrBlank()) return
    acknowledge(commandId, "failed", null, error, prefs)
  }

  private fun acknowledge(commandId: String, status: String, platformId: String?, error: String?, prefs: AlarmPrefs) {
    // Without a session token the acknowledgement is silently dropped.
    val token = prefs.sessionToken ?: return
    Thread {
      runCatching {
        AlarmFriendsApi(this, prefs.baseUrl, token)
          .acknowledge(commandId, status, platformId, error, prefs.displayName)
      }
    }.start()
  }
}
