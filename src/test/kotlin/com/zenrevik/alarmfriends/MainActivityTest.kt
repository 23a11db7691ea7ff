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
  private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  private fun MainActivity.text(field: String): String =
    (MainActivity::class.java.getDeclaredField(field).apply { isAccessible = true }.get(this) as TextView).text.toString()

  private fun MainActivity.views(view: View = window.decorView): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  private fun MainActivity.type(hint: String, value: String) =
    views().filterIsInstance<EditText>().single { it.hint == hint }.setText(value)

  /** Taps the button and waits, task by task, until the status shows the expected text. */
  private fun MainActivity.tap(button: String, status: String) {
    views().filterIsInstance<Button>().single { it.text == button }.performClick()
    eventually { text("statusView") == status }
  }

  private fun MainActivity.tapUntil(button: String, prefix: String) {
    views().filterIsInstance<Button>().single { it.text == button }.performClick()
    eventually { text("statusView").startsWith(prefix) }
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

    activity.type("Backend URL", "http://127.0.0.1:1/")
    activity.tapUntil("Save + Test Backend", "Error: ")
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

    activity.type("Display name", " ")
    activity.tap("Create Prototype Account", "Account ready")
    assertTrue(activity.text("accountView").startsWith("Demo User\n"))
  }
}
