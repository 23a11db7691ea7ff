/*
 * Builds a remote alarm command from either a JSON object or a flat string map. Both factories
 * require commandId, senderUserId and fireAt, parse fireAt as an ISO-8601 instant, and use the
 * same default title, message and sound when those keys are absent.
 */
package com.zenrevik.alarmfriends

import java.time.Instant
import org.json.JSONObject

data class RemoteAlarmPayload(
    val commandId: String,
    val senderUserId: String,
    val fireAt: Instant,
    val title: String,
    val message: String,
    val sound: String
) {
    companion object {
        /**
         * A missing required key makes getString throw JSONException, and a malformed fireAt makes
         * Instant.parse throw DateTimeParseException.
         */
        fun fromJson(json: JSONObject): RemoteAlarmPayload =
            RemoteAlarmPayload(
                commandId = json.getString("commandId"),
                senderUserId = json.getString("senderUserId"),
                fireAt = Instant.parse(json.getString("fireAt")),
                title = json.optString("title", "Alarm"),
                message = json.optString("message", "Alarm from a friend"),
                sound = json.optString("sound", "default")
            )

        /**
         * A missing required key throws IllegalArgumentException naming that key instead of
         * JSONException.
         */
        fun fromData(data: Map<String, String>): RemoteAlarmPayload =
            RemoteAlarmPayload(
                commandId = data["commandId"] ?: throw IllegalArgumentException("Missing commandId"),
                senderUserId = data["senderUserId"] ?: throw IllegalArgumentException("Missing senderUserId"),
                fireAt = Instant.parse(data["fireAt"] ?: throw IllegalArgumentException("Missing fireAt")),
                title = data["title"] ?: "Alarm",
                message = data["message"] ?: "Alarm from a friend",
                sound = data["sound"] ?: "default"
            )
    }
}
