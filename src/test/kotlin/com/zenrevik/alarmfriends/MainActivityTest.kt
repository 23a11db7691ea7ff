/*
 * Drives the main screen as a user would. It finds fields by hint and buttons by label anywhere in
 * the view tree, taps, then runs the main looper until the status line shows the expected text.
 * Results are checked on screen, through private TextView fields read by reflection, and in the
 * test backend. Users, friendships and alarms that the first refresh should show are made before
 * start(), while anything made later needs a Refresh tap.
 */
package com.zenrevik.alarmfriends

import android.Manifest
import android.app.AlarmManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : BackendTest() {
  /** Starts the screen and waits for the refresh that it starts to end. */
  private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
    // Until the refresh ends, the status line still belongs to it, so a later tap's status could
    // be mistaken or overwritten.
    eventually { text("statusView") != "Refreshing" }
  }

  /**
   * Reads a private TextView of the activity by field name, so renaming that field breaks these
   * tests with NoSuchFieldException.
   */
  private fun MainActivity.text(field: String): String =
    (MainActivity::class.java.getDeclaredField(field).apply { isAccessible = true }.get(this) as TextView).text.toString()

  /**
   * Flattens the view tree depth first, each view ahead of its children; a view that is no
   * ViewGroup gives only itself.
   */
  private fun MainActivity.views(view: View = window.decorView): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  /**
   * single fails when no field, or more than one, has this hint, so hints on the screen must stay
   * unique.
   */
  private fun MainActivity.type(hint: String, value: String) =
    views().filterIsInstance<EditText>().single { it.hint == hint }.setText(value)

  /** Taps the button and waits, task by task, until the status shows the expected text. */
  private fun MainActivity.tap(button: String, status: String) = tapUntil(button) { it == status }

  /**
   * Used where the final status cannot be known in full, such as error texts; the button is
   * matched by its exact label.
   */
  private fun MainActivity.tapUntil(button: String, done: (String) -> Boolean) {
    views().filterIsInstance<Button>().single { it.text == button }.performClick()
    eventually { done(text("statusView")) }
  }

  @Test
  fun startsAndShowsItsScreen() {
    val activity = start()
    assertEquals("No local account", activity.text("accountView"))
    assertEquals("Create an account first", activity.text("requestsView"))
    assertEquals("Ready", activity.text("statusView"))
  }

  @Test
  fun savesAndTestsTheBackend() {
    val activity = start()
    activity.type("Backend URL", baseUrl)
    activity.tap("Save + Test Backend", "Backend reachable: alarm-friends-backend-stub")
    assertEquals(baseUrl, AlarmPrefs(app).baseUrl)

    // The test expects nothing to listen on port 1 of this machine, so it checks only the "Error:
    // " prefix, not the message from the network layer.
    activity.type("Backend URL", "http://127.0.0.1:1/")
    activity.tapUntil("Save + Test Backend") { it.startsWith("Error: ") }
  }

  @Test
  fun createsAndResetsTheAccount() {
    val activity = start()
    activity.type("Backend URL", baseUrl)
    activity.type("Display name", "Ann")
    activity.tap("Create Prototype Account", "Account ready")
    assertEquals("Ann\nPair code: ${AlarmPrefs(app).pairCode}", activity.text("accountView"))
    eventually { activity.text("friendsView") == "No friends yet" }

    activity.tap("Reset Local Account", "Local account reset")
    assertEquals("No local account", activity.text("accountView"))
    assertEquals("No friends loaded", activity.text("friendsView"))

    // A blank display name falls back to "Demo User".
    activity.type("Display name", " ")
    activity.tap("Create Prototype Account", "Account ready")
    assertTrue(activity.text("accountView").startsWith("Demo User\n"))
  }

  @Test
  fun sendsAndAcceptsFriendRequests() {
    val ann = newUser("Ann").also { signIn(it) }
    val bob = newUser("Bob")
    val cat = newUser("Cat")
    api(cat.getString("sessionToken")).createFriendRequest(ann.getString("pairCode"))
    val activity = start()
    eventually { activity.text("requestsView") == "Request from Cat" }

    // The code is typed in lower case with spaces, and the test backend matches pair codes
    // exactly. The request still reaching Bob shows the screen trims and upper-cases the code
    // before sending it.
    activity.type("Friend pair code", " ${bob.getString("pairCode").lowercase()} ")
    activity.tap("Send Friend Request", "Friend request sent")
    assertEquals("Ann", api(bob.getString("sessionToken")).friendRequests().getJSONObject(0).getString("requester_display_name"))

    // The first pending request is Cat's, so accepting it makes Cat Ann's only friend.
    activity.tap("Accept First Pending Request", "Friend accepted")
    eventually { activity.text("friendsView") == "1. Cat" }
    assertEquals("Ann", api(cat.getString("sessionToken")).friends().getJSONObject(0).getString("display_name"))
  }

  @Test
  fun friendRequestErrors() {
    signIn(newUser("Ann"))
    val activity = start()
    eventually { activity.text("requestsView") == "No pending requests" }
    // With nothing pending, the tap reports that in the status line instead of failing.
    activity.tap("Accept First Pending Request", "No pending requests")

    activity.type("Friend pair code", "nobody")
    activity.tapUntil("Send Friend Request") { it.startsWith("Error: HTTP 404: ") }
  }

  @Test
  fun sendsAlarmToFirstFriend() {
    val ann = newUser("Ann").also { signIn(it) }
    val activity = start()
    activity.tap("Send Alarm To First Friend", "Add a friend first")

    val bob = newUser("Bob")
    befriend(ann, bob)
    // Bob became a friend after start(), so the screen only knows him after a refresh.
    activity.tap("Refresh", "Updated")
    activity.type("Alarm title", "Rise")
    activity.type("Minutes from now", "abc")
    activity.tap("Send Alarm To First Friend", "Alarm queued")
    activity.type("Minutes from now", "0")
    activity.tap("Send Alarm To First Friend", "Alarm queued")

    val pending = api(bob.getString("sessionToken")).pendingAlarms()
    // pendingAlarms keeps creation order, so index 0 is the alarm sent with "abc" and index 1 the
    // one sent with "0". Duration.seconds rounds down, which leaves room for the seconds the test
    // takes.
    val fireIn = (0..1).map { Duration.between(Instant.now(), Instant.parse(pending.getJSONObject(it).getString("fireAt"))).seconds }
    assertEquals("Rise", pending.getJSONObject(0).getString("title"))
    // "abc" lands about 120 s ahead and "0" about 60 s, so a non-number falls back to 2 minutes
    // and 0 is raised to 1.
    assertTrue("$fireIn", fireIn[0] in 110..120 && fireIn[1] in 50..60)
  }

  @Test
  fun checksAndSchedulesIncomingAlarms() {
    val ann = newUser("Ann").also { signIn(it) }
    val bob = newUser("Bob")
    befriend(bob, ann)
    val fireAt = Instant.now().plusSeconds(600)
    sendAlarm(bob, ann, fireAt.toString())
    val activity = start()
    val alarmManager = app.getSystemService(AlarmManager::class.java)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    activity.tap("Check & Schedule Incoming", "Scheduled 1 incoming alarm(s)")
    assertEquals(fireAt.toEpochMilli(), alarmManager.nextAlarmClock.triggerTime)
    assertEquals("scheduled", alarmStatus(bob))

    sendAlarm(bob, ann, fireAt.toString())
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    // With exact alarms not allowed, nothing is scheduled, and the command is acknowledged as
    // failed.
    activity.tap("Check & Schedule Incoming", "Scheduled 0 incoming alarm(s)")
    // alarmStatus reads the first alarm the backend lists, newest first, so this is the second
    // alarm's status.
    assertEquals("failed", alarmStatus(bob))
    assertTrue(api(bob.getString("sessionToken")).events().getJSONObject(0).getString("message").endsWith("Exact alarm permission is not granted"))
  }

  @Test
  fun refreshShowsWhatTheBackendHas() {
    val ann = newUser("Ann").also { signIn(it) }
    val activity = start()
    eventually { activity.text("timelineView") == "No timeline events yet" }
    val bob = newUser("Bob")
    befriend(bob, ann)
    // A fixed fireAt keeps the alarm and timeline texts predictable.
    sendAlarm(bob, ann, "2030-01-01T08:00:00Z", title = "Rise")

    activity.tap("Refresh", "Updated")
    assertEquals("1. Bob", activity.text("friendsView"))
    // Each alarm shows its title and status, then its direction and the friend's name, then
    // fireAt, on separate lines.
    assertEquals("Rise queued\nincoming Bob\n2030-01-01T08:00:00Z", activity.text("alarmsView"))
    assertTrue(activity.text("timelineView").endsWith("\nBob sent \"Rise\" to Ann, for 2030-01-01T08:00:00Z"))
  }

  @Test
  fun registersThisPhone() {
    val ann = newUser("Ann").also { signIn(it) }
    val activity = start()
    activity.tap("Enable Permissions & Register Android Device", "Android FCM device registered")
    // The tap asks for the notification permission, then opens the exact-alarm settings page for
    // this package.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    val settings = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM to "package:com.zenrevik.alarmfriends", settings.action to settings.dataString)

    val device = api(ann.getString("sessionToken")).devices().getJSONObject(0)
    val token = FirebaseMessaging.getInstance().token.result
    // The device is registered with the process's Firebase token, the default time zone and the
    // signed-in display name as device name.
    assertEquals("android $token ${TimeZone.getDefault().id} Ann",
      listOf("platform", "pushToken", "timezone", "deviceName").joinToString(" ") { device.getString(it) })
  }
}
