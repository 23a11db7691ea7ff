/*
 * Follows an alarm from the push that schedules it to the screen that rings. alarmGoesOff fires
 * the scheduled operation by hand and returns the intent of the activity it starts. The tests
 * check that intent's extras, build the activity from it and see what its stop button reports to
 * the backend. Every test relies on the friendship that friends() makes before alarmGoesOff runs.
 */
package com.zenrevik.alarmfriends

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmRingingTest : BackendTest() {
  private lateinit var ann: JSONObject
  private lateinit var bob: JSONObject
  private lateinit var command: JSONObject

  /** Bob's alarm for Ann, scheduled through a push; gives what the alarm's going off opens. */
  private fun alarmGoesOff(): Intent {
    command = sendAlarm(bob, ann, Instant.now().toString())
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    push(command)
    eventually { alarmStatus(bob) == "scheduled" }
    val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
    // fireAt is the present moment, yet the trigger must lie at least 4000 ms ahead, so the
    // scheduled time is not simply fireAt.
    assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + 4_000)

    alarm.operation!!.send()
    // Robolectric only records the activity the alarm starts, and nextStartedActivity then takes
    // that record off the queue.
    eventually { shadowOf(app).peekNextStartedActivity() != null }
    return shadowOf(app).nextStartedActivity
  }

  @Before
  fun friends() {
    ann = newUser("Ann").also { signIn(it) }
    bob = newUser("Bob")
    befriend(bob, ann)
  }

  private fun ringingScreen(intent: Intent): LinearLayout {
    val activity = Robolectric.buildActivity(AlarmRingingActivity::class.java, intent).setup().get()
    // The screen's root is taken to be a LinearLayout holding the title, the message and the stop
    // button, in that order.
    return activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
  }

  @Test
  fun alarmGoingOffOpensTheRingingScreen() {
    val ring = alarmGoesOff()
    assertEquals(AlarmRingingActivity::class.java.name, ring.component?.className)
    // The extras carry everything the screen needs to report on its own: the backend URL and Ann's
    // session token, with her display name as the device name.
    assertEquals(
      listOf(command.getString("commandId"), "Wake", "Get up", baseUrl, ann.getString("sessionToken"), "Ann"),
      listOf("commandId", "title", "message", "baseUrl", "sessionToken", "deviceName").map { ring.getStringExtra(it) }
    )
  }

  @Test
  fun ringsReportsAndStops() {
    val screen = ringingScreen(alarmGoesOff())
    assertEquals("Wake", (screen.getChildAt(0) as TextView).text)
    assertEquals("Get up", (screen.getChildAt(1) as TextView).text)
    // The status turns to triggered as soon as the screen opens, before any tap.
    eventually { alarmStatus(bob) == "triggered" }

    (screen.getChildAt(2) as Button).performClick()
    eventually { alarmStatus(bob) == "stopped" }
    assertTrue((screen.context as Activity).isFinishing)
    // The timeline comes newest first, so stopped sits above triggered.
    val timeline = api(bob.getString("sessionToken")).events()
    assertEquals("\"Wake\" stopped on Ann", timeline.getJSONObject(0).getString("message"))
    assertEquals("\"Wake\" triggered on Ann", timeline.getJSONObject(1).getString("message"))
  }

  @Test
  fun reportsNothingWithoutASession() {
    val screen = ringingScreen(alarmGoesOff().apply { removeExtra("sessionToken") })
    (screen.getChildAt(2) as Button).performClick()
    // Without a session token nothing should reach the backend, so there is nothing to wait for.
    // After the pause the alarm must still read scheduled, yet the screen still closes.
    Thread.sleep(300)
    assertEquals("scheduled", alarmStatus(bob))
    assertTrue((screen.context as Activity).isFinishing)
  }
}
