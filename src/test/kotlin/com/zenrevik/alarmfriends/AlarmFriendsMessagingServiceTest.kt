/*
 * Checks how the messaging service handles pushed alarm commands. Bob sends an alarm to Ann, who
 * is signed in on this device, and each test hands the command to the service. It then reads back
 * from the backend what the service acknowledged: the alarm's status and Bob's newest timeline
 * event.
 */
package com.zenrevik.alarmfriends

import android.app.AlarmManager
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmFriendsMessagingServiceTest : BackendTest() {
  private val alarmManager get() = app.getSystemService(AlarmManager::class.java)

  private lateinit var ann: JSONObject
  private lateinit var bob: JSONObject

  @Before
  fun friends() {
    ann = newUser("Ann").also { signIn(it) }
    bob = newUser("Bob")
    befriend(bob, ann)
  }

  /**
   * Index 0 is the newest event, because the test backend lists events newest first.
   */
  private fun lastEvent(user: JSONObject) = api(user.getString("sessionToken")).events().getJSONObject(0).getString("message")

  @Test
  fun schedulesAndAcknowledgesAPushedAlarm() {
    val fireAt = Instant.now().plusSeconds(300)
    val command = sendAlarm(bob, ann, fireAt.toString())
    ShadowAlarmManager.setCanScheduleExactAlarms(true)

    push(command)
    eventually { alarmStatus(bob) == "scheduled" }
    // The command's fireAt becomes the trigger time of the next alarm clock, to the millisecond.
    assertEquals(fireAt.toEpochMilli(), alarmManager.nextAlarmClock.triggerTime)
    assertEquals("\"Wake\" scheduled on Ann", lastEvent(bob))
  }

  @Test
  fun acknowledgesABadPushAsFailedAndIgnoresOtherTypes() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    // "soon" is not an ISO instant, so the failure event carries the parser's own message.
    push(sendAlarm(bob, ann, "soon"))
    eventually { alarmStatus(bob) == "failed" }
    assertEquals("\"Wake\" failed on Ann: Text 'soon' could not be parsed at index 0", lastEvent(bob))

    push(sendAlarm(bob, ann, Instant.now().toString()), without = "fireAt")
    eventually { lastEvent(bob) == "\"Wake\" failed on Ann: Missing fireAt" }

    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    push(sendAlarm(bob, ann, Instant.now().toString()))
    eventually { lastEvent(bob) == "\"Wake\" failed on Ann: Exact alarm permission is not granted" }
    assertNull(alarmManager.nextAlarmClock)

    val other = sendAlarm(bob, ann, Instant.now().toString())
    service.onMessageReceived(RemoteMessage(mapOf("type" to "chat", "commandId" to other.getString("commandId"))))
    // Nothing is meant to change here, so there is no condition to wait on. The pause gives the
    // service time to act if it did, and the status must still be queued.
    Thread.sleep(300)
    assertEquals("queued", alarmStatus(bob))
  }

  @Test
  fun registersANewTokenWhenSignedIn() {
    service.onNewToken("token-2")
    eventually { api(ann.getString("sessionToken")).devices().length() == 1 }
    assertEquals("token-2", api(ann.getString("sessionToken")).devices().getJSONObject(0).getString("pushToken"))
  }
}
