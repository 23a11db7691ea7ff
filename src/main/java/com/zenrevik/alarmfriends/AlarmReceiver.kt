/*
 * Runs when a scheduled alarm fires: it forwards the command, connection and text extras to the
 * ringing screen, filling in a default title and message.
 */
package com.zenrevik.alarmfriends

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val ringIntent = Intent(context, AlarmRingingActivity::class.java).apply {
      // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP closes any
      // activities above an existing ringing screen in that task.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      putExtra("commandId", intent.getStringExtra("commandId"))
      putExtra("title", intent.getStringExtra("title") ?: "Alarm")
      putExtra("message", intent.getStringExtra("message") ?: "Alarm from a friend")
      putExtra("baseUrl", intent.getStringExtra("baseUrl"))
      putExtra("sessionToken", intent.getStringExtra("sessionToken"))
      putExtra("deviceName", intent.getStringExtra("deviceName"))
    }
    context.startActivity(ringIntent)
  }
}
