package com.zenrevik.alarmfriends

import android.app.Application
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.zenrevik.alarmfriends.backend.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the backend stand-in for each test and signs users up through the app's own client.
 * Worker threads report back through the paused main looper, so waits run it between short sleeps.
 */
abstract class BackendTest {
  protected lateinit var backend: BackendStub
  protected val app: Application get() = RuntimeEnvironment.getApplication()
  protected val baseUrl get() = "http://127.0.0.1:${backend.port}/"

  @Before
  fun startBackend() {
    backend = BackendStub(0).apply { start() }
  }

  @After
  fun stopBackend() = backend.stop()

  protected fun api(token: String?) = AlarmFriendsApi(app, baseUrl, token)

  protected fun newUser(name: String): JSONObject = api(null).createUser(name)

  /** Keeps the user's session in the app's preferences, as Create Prototype Account does. */
  protected fun signIn(user: JSONObject) {
    AlarmPrefs(app).apply {
      baseUrl = this@BackendTest.baseUrl
      displayName = user.getString("displayName")
      userId = user.getString("id")
      sessionToken = user.getString("sessionToken")
      pairCode = user.getString("pairCode")
    }
  }

  protected fun befriend(requester: JSONObject, addressee: JSONObject) {
    api(requester.getString("sessionToken")).createFriendRequest(addressee.getString("pairCode"))
    val addresseeApi = api(addressee.getString("sessionToken"))
    addresseeApi.acceptFriendRequest(addresseeApi.friendRequests().getJSONObject(0).getString("id"))
  }

  /** Sends an alarm from sender to its first friend and gives the command as the recipient sees it. */
  protected fun sendAlarm(sender: JSONObject, recipient: JSONObject, fireAt: String, title: String = "Wake"): JSONObject {
    api(sender.getString("sessionToken")).createAlarm(recipient.getString("id"), fireAt, title, "Get up")
    return api(recipient.getString("sessionToken")).pendingAlarms().let { it.getJSONObject(it.length() - 1) }
  }

  /** Hands the messaging service the command as Firebase would push it. */
  protected fun push(command: JSONObject, without: String = "") {
    val data = command.keys().asSequence().filter { it != without }.associateWith { command.getString(it) }
    service.onMessageReceived(RemoteMessage(data + ("type" to "remote_alarm_request")))
  }

  /** The messaging service, started as the system would. */
  protected val service get() = Robolectric.buildService(AlarmFriendsMessagingService::class.java).create().get()

  protected fun alarmStatus(user: JSONObject): String =
    api(user.getString("sessionToken")).alarms().getJSONObject(0).getString("status")

  /** Runs the main looper's tasks one at a time, so that a passing state is seen before the next. */
  protected fun eventually(condition: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(200) {
      while (!condition() && !looper.isIdle) looper.runOneTask()
      if (condition()) return
      Thread.sleep(25)
    }
    throw AssertionError("Condition not met in time")
  }
}
