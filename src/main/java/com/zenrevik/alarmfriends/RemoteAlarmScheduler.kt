/*
 * Schedules an exact alarm-clock alarm that broadcasts to AlarmReceiver at the payload's fire
 * time. The extras copy baseUrl, sessionToken and displayName from AlarmPrefs when scheduling, so
 * later pref changes don't reach an alarm already set.
 */
package com.zenrevik.alarmfriends

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

class RemoteAlarmScheduler(private val context: Context) {

    fun schedule(payload: RemoteAlarmPayload): String {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            putExtra("commandId", payload.commandId)
            putExtra("title", payload.title)
            putExtra("message", payload.message)
            putExtra("baseUrl", AlarmPrefs(context).baseUrl)
            putExtra("sessionToken", AlarmPrefs(context).sessionToken)
            putExtra("deviceName", AlarmPrefs(context).displayName)
        }

        // The request code is commandId's hash, so scheduling the same command again updates the
        // extras and replaces its pending alarm instead of adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            payload.commandId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val showIntent = PendingIntent.getActivity(
            context,
            payload.commandId.hashCode(),
            context.packageManager.getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Never schedule less than five seconds from now.
        val triggerAt = maxOf(payload.fireAt.toEpochMilli(), System.currentTimeMillis() + 5_000)

        // Runs before setAlarmClock, so a missing exact-alarm permission throws and leaves no
        // alarm set.
        if (!alarmManager.canScheduleExactAlarms()) {
            throw IllegalStateException("Exact alarm permission is not granted")
        }

        // A fireAt ten seconds in the past fires at now plus 5000 ms; tapping the system's alarm
        // info opens the app's launch activity through showIntent.
        alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, showIntent), pendingIntent)
        return payload.commandId
    }
}
