/*
 * Full-screen alarm shown over the lock screen, with its layout built in code. onCreate reads the
 * command and connection details from the launching intent, starts the alarm sound and reports
 * "triggered". The Stop button silences the sound, reports "stopped" and closes the screen.
 * onDestroy also stops the sound, but leaving by any other route sends no "stopped" event.
 */
package com.zenrevik.alarmfriends

import android.app.Activity
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class AlarmRingingActivity : Activity() {
  private var ringtone: Ringtone? = null
  private var commandId: String? = null
  private var baseUrl: String? = null
  private var sessionToken: String? = null
  private var deviceName = "Android phone"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // These flags let the screen appear above the keyguard, wake the display and keep it on while
    // ringing.
    window.addFlags(
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    )
    commandId = intent.getStringExtra("commandId")
    baseUrl = intent.getStringExtra("baseUrl")
    sessionToken = intent.getStringExtra("sessionToken")
    deviceName = intent.getStringExtra("deviceName") ?: deviceName

    val title = intent.getStringExtra("title") ?: "Alarm"
    val message = intent.getStringExtra("message") ?: "Alarm from a friend"
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(48, 48, 48, 48)
    }
    root.addView(TextView(this).apply {
      text = title
      textSize = 34f
      gravity = Gravity.CENTER
    })
    root.addView(TextView(this).apply {
      text = message
      textSize = 18f
      gravity = Gravity.CENTER
      setPadding(0, 18, 0, 36)
    })
    root.addView(Button(this).apply {
      text = "Stop Alarm"
      textSize = 20f
      setOnClickListener { stopAlarm() }
    })
    setContentView(root)
    startRingtone()
    postEvent("triggered")
  }

  override fun onDestroy() {
    ringtone?.stop()
    super.onDestroy()
  }

  private fun startRingtone() {
    // The default notification sound is used when no default alarm sound is set.
    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
      ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    ringtone = RingtoneManager.getRingtone(this, uri)?.apply {
      // USAGE_ALARM makes playback follow the alarm volume rather than the media volume.
      audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      play()
    }
  }

  private fun stopAlarm() {
    ringtone?.stop()
    postEvent("stopped")
    finish()
  }

  private fun postEvent(type: String) {
    // An event is sent only when the command id, URL and token extras are all present; otherwise
    // it is skipped with no error.
    val id = commandId ?: return
    val url = baseUrl ?: return
    val token = sessionToken ?: return
    Thread {
      runCatching {
        // The command id is also sent as the platform alarm id
        AlarmFriendsApi(this, url, token).alarmEvent(id, type, id, deviceName)
      }
    }.start()
  }
}
