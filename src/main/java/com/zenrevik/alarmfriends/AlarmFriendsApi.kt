/*
 * Wraps a JSON-over-HTTP service: each public method picks a path and, for posts, builds a JSON
 * body, then hands off through get or post to request. request does one blocking HttpURLConnection
 * round trip, sends a bearer token when one is present, throws on any non-2xx status and parses
 * the reply into a JSONObject. The list methods then pull one named array out of that object.
 * Because every call blocks on the network, the other classes here call it from background
 * threads.
 */
package com.zenrevik.alarmfriends

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * token may be null or blank; then requests go out with no Authorization header.
 */
class AlarmFriendsApi(
  private val context: Context,
  private val baseUrl: String,
  private val token: String?
) {
  fun health(): JSONObject = get("v1/health")

  fun createUser(displayName: String): JSONObject =
    post("v1/users", JSONObject().put("displayName", displayName))

  /**
   * The time zone id is read from the device default at call time, so a later zone change is only
   * sent when this is called again.
   */
  fun registerAndroidDevice(pushToken: String, deviceName: String): JSONObject =
    post(
      "v1/devices",
      JSONObject()
        .put("platform", "android")
        .put("pushToken", pushToken)
        .put("timezone", TimeZone.getDefault().id)
        .put("deviceName", deviceName)
    )

  /**
   * Each list getter throws JSONException if the reply lacks the expected array key.
   */
  fun friendRequests(): JSONArray = get("v1/friend-requests").getJSONArray("requests")
  fun friends(): JSONArray = get("v1/friends").getJSONArray("friends")
  fun devices(): JSONArray = get("v1/devices").getJSONArray("devices")
  fun alarms(): JSONArray = get("v1/alarms").getJSONArray("alarms")
  fun events(): JSONArray = get("v1/alarm-events").getJSONArray("events")

  fun createFriendRequest(pairCode: String): JSONObject =
    post("v1/friend-requests", JSONObject().put("pairCode", pairCode))

  fun acceptFriendRequest(id: String): JSONObject =
    post("v1/friend-requests/$id/accept", JSONObject())

  /**
   * fireAtIso is forwarded unchanged as the "fireAt" field, and the sound is always "default".
   */
  fun createAlarm(friendUserId: String, fireAtIso: String, title: String, message: String): JSONObject =
    post(
      "v1/alarms",
      JSONObject()
        .put("friendUserId", friendUserId)
        .put("fireAt", fireAtIso)
        .put("title", title)
        .put("message", message)
        .put("sound", "default")
    )

  /**
   * org.json drops a key whose value is put as null, so a null platformAlarmId or errorMessage is
   * omitted from the body rather than sent as null.
   */
  fun acknowledge(commandId: String, status: String, platformAlarmId: String?, errorMessage: String?, deviceName: String): JSONObject =
    post(
      "v1/alarm-commands/$commandId/ack",
      JSONObject()
        .put("status", status)
        .put("platformAlarmId", platformAlarmId)
        .put("errorMessage", errorMessage)
        .put("deviceName", deviceName)
    )

  fun alarmEvent(commandId: String, eventType: String, platformAlarmId: String?, deviceName: String): JSONObject =
    post(
      "v1/alarm-commands/$commandId/events",
      JSONObject()
        .put("eventType", eventType)
        .put("platformAlarmId", platformAlarmId)
        .put("deviceName", deviceName)
    )

  fun pendingAlarms(): JSONArray = get("v1/alarm-commands/pending").getJSONArray("alarms")

  private fun get(path: String): JSONObject = request("GET", path, null)

  private fun post(path: String, body: JSONObject): JSONObject = request("POST", path, body)

  private fun request(method: String, path: String, body: JSONObject?): JSONObject {
    // Trimming whitespace and trailing slashes means a base of ".../" or ".../api//" still joins
    // to the path with exactly one slash.
    val url = URL("${baseUrl.trim().trimEnd('/')}/$path")
    val connection = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = method
      // Connect and read are each capped at 15 seconds, so one call can block for about 30 seconds
      // before failing.
      connectTimeout = 15_000
      readTimeout = 15_000
      setRequestProperty("Accept", "application/json")
      if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
    }

    if (body != null) {
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      // The body is written in the platform default charset; `use` closes the stream before the
      // status is read.
      OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
    }

    // Reading responseCode completes the request; for error statuses inputStream would throw, so
    // errorStream is read instead, and it may be null, which yields empty text.
    val status = connection.responseCode
    val stream = if (status in 200..299) connection.inputStream else connection.errorStream
    val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    if (status !in 200..299) {
      // This throws IllegalStateException carrying the status and body, for example "HTTP 401:
      // {...}"; callers here absorb it with runCatching.
      error("HTTP $status: $text")
    }
    // An empty successful response is reported as {"ok": true}
    return if (text.isBlank()) JSONObject().put("ok", true) else JSONObject(text)
  }

  companion object {
    /**
     * Copies the stored URL and token once, so a later sign-in or sign-out needs a new instance.
     */
    fun fromPrefs(context: Context): AlarmFriendsApi {
      val prefs = AlarmPrefs(context)
      return AlarmFriendsApi(context, prefs.baseUrl, prefs.sessionToken)
    }
  }
}
