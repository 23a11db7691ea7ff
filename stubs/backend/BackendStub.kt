// Stand-in for the app's backend, which cannot be had here: a small working server on 127.0.0.1
// that keeps its state in memory and serves only the v1/... paths that AlarmFriendsApi calls.
// README.md tells how to start it; the port is its first argument (default 8080).
package com.zenrevik.alarmfriends.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(port: Int) {
  private class User(val id: String, val displayName: String, val sessionToken: String, val pairCode: String)

  private class FriendRequest(val id: String, val requester: User, val addressee: User)

  private class Alarm(
    val id: String,
    val sender: User,
    val recipient: User,
    val fireAt: String,
    val title: String,
    val message: String,
    val sound: String
  ) {
    var status = "queued"
    var acknowledged = false
  }

  private class Event(val alarm: Alarm, val message: String, val createdAt: String = Instant.now().toString())

  private class HttpError(val status: Int, message: String) : Exception(message)

  private val users = mutableListOf<User>()
  private val devices = mutableMapOf<String, Pair<User, JSONObject>>()
  private val requests = mutableListOf<FriendRequest>()
  private val friendships = mutableSetOf<Pair<User, User>>()
  private val alarms = mutableListOf<Alarm>()
  private val events = mutableListOf<Event>()

  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/v1/") { exchange -> synchronized(this@BackendStub) { handle(exchange) } }
  }

  val port: Int get() = server.address.port

  fun start() = server.start()

  fun stop() = server.stop(0)

  private fun handle(exchange: HttpExchange) {
    val (status, answer) = try {
      200 to route(exchange)
    } catch (error: HttpError) {
      error.status to JSONObject().put("error", error.message)
    }
    val bytes = answer.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun route(exchange: HttpExchange): JSONObject {
    val path = exchange.requestURI.path.removePrefix("/v1/").trimEnd('/')
    val route = "${exchange.requestMethod} $path"
    val text = exchange.requestBody.bufferedReader().readText()
    val body = if (text.isBlank()) JSONObject() else JSONObject(text)
    if (route == "GET health") return JSONObject().put("service", "alarm-friends-backend-stub")
    if (route == "POST users") return createUser(body.optString("displayName"))

    val authorization = exchange.requestHeaders.getFirst("Authorization")
    val caller = users.find { authorization == "Bearer ${it.sessionToken}" } ?: throw HttpError(401, "Unknown session")
    val id = path.split("/").getOrElse(1) { "" }
    return when (route.replace("/$id/", "/{id}/")) {
      "POST devices" -> registerDevice(caller, body)
      "GET devices" -> JSONObject().put("devices", JSONArray(devices.values.filter { it.first == caller }.map { it.second }))
      "POST friend-requests" -> createFriendRequest(caller, body.optString("pairCode"))
      "GET friend-requests" -> JSONObject().put("requests", JSONArray(requests.filter { it.addressee == caller }.map {
        JSONObject().put("id", it.id).put("requester_display_name", it.requester.displayName)
      }))
      "POST friend-requests/{id}/accept" -> acceptFriendRequest(caller, id)
      "GET friends" -> JSONObject().put("friends", JSONArray(friendsOf(caller).map {
        JSONObject().put("id", it.id).put("display_name", it.displayName)
      }))
      "POST alarms" -> createAlarm(caller, body)
      "GET alarms" -> JSONObject().put("alarms", JSONArray(alarms.filter { caller == it.sender || caller == it.recipient }.reversed().map {
        val outgoing = it.sender == caller
        JSONObject()
          .put("id", it.id)
          .put("title", it.title)
          .put("status", it.status)
          .put("direction", if (outgoing) "outgoing" else "incoming")
          .put("friendDisplayName", if (outgoing) it.recipient.displayName else it.sender.displayName)
          .put("fireAt", it.fireAt)
      }))
      "GET alarm-commands/pending" -> JSONObject().put("alarms", JSONArray(alarms.filter { it.recipient == caller && !it.acknowledged }.map {
        JSONObject()
          .put("commandId", it.id)
          .put("senderUserId", it.sender.id)
          .put("fireAt", it.fireAt)
          .put("title", it.title)
          .put("message", it.message)
          .put("sound", it.sound)
      }))
      "POST alarm-commands/{id}/ack" -> {
        val alarm = commandFor(caller, id)
        alarm.acknowledged = true
        recordStatus(alarm, body.optString("status"), body.optString("deviceName"), body.optString("errorMessage"))
      }
      "POST alarm-commands/{id}/events" ->
        recordStatus(commandFor(caller, id), body.optString("eventType"), body.optString("deviceName"), "")
      "GET alarm-events" -> JSONObject().put("events", JSONArray(events.filter { caller == it.alarm.sender || caller == it.alarm.recipient }.reversed().map {
        JSONObject().put("createdAt", it.createdAt).put("message", it.message)
      }))
      else -> throw HttpError(404, "No route $route")
    }
  }

  private fun createUser(displayName: String): JSONObject {
    var pairCode: String
    do {
      pairCode = UUID.randomUUID().toString().take(6).uppercase()
    } while (users.any { it.pairCode == pairCode })
    val user = User(UUID.randomUUID().toString(), displayName, UUID.randomUUID().toString(), pairCode)
    users += user
    return JSONObject()
      .put("id", user.id)
      .put("displayName", user.displayName)
      .put("sessionToken", user.sessionToken)
      .put("pairCode", user.pairCode)
  }

  private fun registerDevice(caller: User, body: JSONObject): JSONObject {
    val device = JSONObject()
      .put("platform", body.optString("platform"))
      .put("pushToken", body.optString("pushToken"))
      .put("timezone", body.optString("timezone"))
      .put("deviceName", body.optString("deviceName"))
    devices[device.getString("pushToken")] = caller to device
    return device
  }

  private fun createFriendRequest(caller: User, pairCode: String): JSONObject {
    val addressee = users.find { it.pairCode == pairCode } ?: throw HttpError(404, "No user with pair code $pairCode")
    val request = FriendRequest(UUID.randomUUID().toString(), caller, addressee)
    requests += request
    return JSONObject().put("id", request.id).put("status", "pending")
  }

  private fun acceptFriendRequest(caller: User, id: String): JSONObject {
    val request = requests.find { it.id == id && it.addressee == caller } ?: throw HttpError(404, "No pending request $id")
    requests -= request
    friendships += request.requester to request.addressee
    return JSONObject().put("id", request.id).put("status", "accepted")
  }

  private fun friendsOf(user: User): List<User> =
    friendships.mapNotNull { (a, b) -> if (a == user) b else if (b == user) a else null }

  private fun createAlarm(caller: User, body: JSONObject): JSONObject {
    val friendUserId = body.optString("friendUserId")
    val friend = friendsOf(caller).find { it.id == friendUserId } ?: throw HttpError(403, "$friendUserId is not a friend")
    val alarm = Alarm(
      UUID.randomUUID().toString(),
      caller,
      friend,
      body.optString("fireAt"),
      body.optString("title"),
      body.optString("message"),
      body.optString("sound")
    )
    alarms += alarm
    events += Event(alarm, "${caller.displayName} sent \"${alarm.title}\" to ${friend.displayName}, for ${alarm.fireAt}")
    return JSONObject().put("id", alarm.id).put("status", alarm.status).put("fireAt", alarm.fireAt)
  }

  private fun commandFor(caller: User, id: String): Alarm =
    alarms.find { it.id == id && it.recipient == caller } ?: throw HttpError(404, "No alarm command $id")

  private fun recordStatus(alarm: Alarm, status: String, deviceName: String, errorMessage: String): JSONObject {
    alarm.status = status
    val error = if (errorMessage.isBlank()) "" else ": $errorMessage"
    events += Event(alarm, "\"${alarm.title}\" $status on $deviceName$error")
    return JSONObject().put("id", alarm.id).put("status", alarm.status)
  }
}

fun main(args: Array<String>) {
  val backend = BackendStub(args.firstOrNull()?.toInt() ?: 8080)
  backend.start()
  println("Backend stand-in listening on http://127.0.0.1:${backend.port}/")
}
