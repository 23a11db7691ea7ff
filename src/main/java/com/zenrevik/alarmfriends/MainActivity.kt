/*
 * A single-screen Android activity, built in code, that drives the Alarm Friends backend. It keeps
 * the backend URL, name and session in AlarmPrefs, creates a prototype account, pairs friends by
 * code, sends alarms to the first friend and schedules incoming alarms on this phone. Every
 * network action goes through runApi, which runs a block on a new background thread and posts the
 * block's returned string as the status. refreshAll reloads requests, friends, events and alarms
 * into the text views. The "first" buttons act on the arrays cached by the last refresh, and
 * buildUi must run before any refresh because refreshes write to the views it creates.
 */
package com.zenrevik.alarmfriends

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Instant
import java.time.format.DateTimeFormatter
import org.json.JSONArray

class MainActivity : Activity() {
    private lateinit var prefs: AlarmPrefs
    private lateinit var baseUrlField: EditText
    private lateinit var nameField: EditText
    private lateinit var pairCodeField: EditText
    private lateinit var titleField: EditText
    private lateinit var messageField: EditText
    private lateinit var minutesField: EditText
    private lateinit var accountView: TextView
    private lateinit var statusView: TextView
    private lateinit var requestsView: TextView
    private lateinit var friendsView: TextView
    private lateinit var timelineView: TextView
    private lateinit var alarmsView: TextView
    /**
     * These caches are filled on refresh threads and read by later button blocks. They start
     * empty, so the "first" buttons report there is nothing to act on until a refresh has loaded
     * data.
     */
    private var friends: JSONArray = JSONArray()
    private var requests: JSONArray = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = AlarmPrefs(this)
        buildUi()
        refreshAccount()
        refreshAll()
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 48)
        }
        root.addView(label("Alarm Friends Android", 28f))

        // The fields are seeded from prefs, and api() copies them back into prefs on every call,
        // so an unsaved edit takes effect on the next request.
        baseUrlField = edit("Backend URL", prefs.baseUrl)
        nameField = edit("Display name", prefs.displayName)
        pairCodeField = edit("Friend pair code", "")
        titleField = edit("Alarm title", "Wake up")
        messageField = edit("Alarm message", "Alarm from a friend")
        minutesField = edit("Minutes from now", "2")
        accountView = label("", 18f)
        statusView = label("Ready", 15f)
        requestsView = label("", 14f)
        friendsView = label("", 14f)
        timelineView = label("", 14f)
        alarmsView = label("", 14f)

        root.addView(section("Backend"))
        root.addView(baseUrlField)
        root.addView(button("Save + Test Backend") {
            prefs.baseUrl = baseUrlField.text.toString()
            runApi("Testing backend") {
                "Backend reachable: ${api().health().optString("service")}"
            }
        })

        root.addView(section("Account"))
        root.addView(nameField)
        root.addView(accountView)
        root.addView(button("Create Prototype Account") {
            // A blank name falls back to "Demo User", and that stored value is what gets sent to
            // createUser.
            prefs.displayName = nameField.text.toString().ifBlank { "Demo User" }
            runApi("Creating account") {
                // No session exists yet, so the request goes out without a token. The returned id,
                // sessionToken and pairCode are stored before the refresh, so refreshAll takes its
                // network branch and does not write views from this background thread.
                val user = apiWithoutToken().createUser(prefs.displayName)
                prefs.userId = user.getString("id")
                prefs.sessionToken = user.getString("sessionToken")
                prefs.pairCode = user.getString("pairCode")
                runOnUiThread { refreshAccount() }
                refreshAll()
                "Account ready"
            }
        })
        root.addView(button("Reset Local Account") {
            // This handler runs on the UI thread. With the token cleared, refreshAll takes its
            // offline branch, which empties the cached arrays and resets the views directly.
            prefs.clearAccount()
            refreshAccount()
            refreshAll()
            setStatus("Local account reset")
        })

        root.addView(section("This Phone"))
        root.addView(button("Enable Permissions & Register Android Device") {
            // The permission prompt does not block this thread, so device registration starts
            // without waiting for the user's answer.
            requestAndroidPermissions()
            registerAndroidDevice()
        })

        root.addView(section("Friends"))
        root.addView(pairCodeField)
        root.addView(button("Send Friend Request") {
            runApi("Sending friend request") {
                // The code is trimmed and uppercased before sending, so " ab12 " becomes "AB12".
                api().createFriendRequest(pairCodeField.text.toString().trim().uppercase())
                runOnUiThread { pairCodeField.setText("") }
                refreshAll()
                "Friend request sent"
            }
        })
        root.addView(button("Accept First Pending Request") {
            runApi("Accepting friend request") {
                // This reads the requests cached by the last refresh. When that list is empty, no
                // backend call is made.
                if (requests.length() == 0) return@runApi "No pending requests"
                val first = requests.getJSONObject(0)
                api().acceptFriendRequest(first.getString("id"))
                refreshAll()
                "Friend accepted"
            }
        })
        root.addView(requestsView)
        root.addView(friendsView)

        root.addView(section("Send Alarm"))
        root.addView(titleField)
        root.addView(messageField)
        root.addView(minutesField)
        root.addView(button("Send Alarm To First Friend") {
            runApi("Sending alarm") {
                if (friends.length() == 0) return@runApi "Add a friend first"
                val friend = friends.getJSONObject(0)
                // Text that is empty or not a number ("abc") gives 2 minutes. "0" or "-5" is
                // raised to 1 minute. "10" becomes 600 seconds, and the result is formatted as a
                // UTC ISO instant ending in Z.
                val minutes = minutesField.text.toString().toLongOrNull()?.coerceAtLeast(1) ?: 2L
                val fireAt = DateTimeFormatter.ISO_INSTANT.format(Instant.now().plusSeconds(minutes * 60))
                // A blank title or message falls back to the default text. The status then shows
                // the alarm's returned status, or "queued" when the backend sends none.
                val alarm = api().createAlarm(
                    friend.getString("id"),
                    fireAt,
                    titleField.text.toString().ifBlank { "Wake up" },
                    messageField.text.toString().ifBlank { "Alarm from a friend" }
                )
                refreshAll()
                "Alarm ${alarm.optString("status", "queued")}"
            }
        })

        root.addView(section("Incoming Alarms"))
        root.addView(button("Check & Schedule Incoming") {
            runApi("Checking incoming alarms") {
                val pending = api().pendingAlarms()
                var scheduled = 0
                // Each pending alarm is scheduled and acknowledged on its own. A scheduling error
                // is reported as "failed" with its message, and the loop moves on. An error in
                // fromJson or in acknowledge is not caught here, so it ends the whole block and
                // runApi shows it instead.
                for (index in 0 until pending.length()) {
                    val json = pending.getJSONObject(index)
                    val payload = RemoteAlarmPayload.fromJson(json)
                    try {
                        // Here `this` is the activity, used as the scheduler's context. The
                        // returned local id is sent back with the "scheduled" acknowledgement.
                        val localId = RemoteAlarmScheduler(this).schedule(payload)
                        api().acknowledge(payload.commandId, "scheduled", localId, null, prefs.displayName)
                        scheduled++
                    } catch (error: Throwable) {
                        api().acknowledge(payload.commandId, "failed", null, error.message, prefs.displayName)
                    }
                }
                refreshAll()
                "Scheduled $scheduled incoming alarm(s)"
            }
        })

        root.addView(section("Timeline"))
        root.addView(timelineView)

        root.addView(section("Recent Alarms"))
        root.addView(alarmsView)

        root.addView(section("Status"))
        root.addView(statusView)
        root.addView(button("Refresh") { refreshAll() })

        setContentView(ScrollView(this).apply { addView(root) })
    }

    private fun requestAndroidPermissions() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request. The request code is 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 10)
        }
        val alarmManager = getSystemService(AlarmManager::class.java)
        // When exact alarms are not allowed, this opens the system screen that asks the user to
        // allow them for this package.
        if (!alarmManager.canScheduleExactAlarms()) {
            startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
        }
    }

    private fun registerAndroidDevice() {
        setStatus("Fetching FCM token")
        // The token is fetched asynchronously. On failure only the status is updated. On success
        // the token and current display name are registered through runApi.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                setStatus("FCM token failed: ${task.exception?.message ?: "unknown error"}")
                return@addOnCompleteListener
            }
            val token = task.result
            runApi("Registering Android device") {
                api().registerAndroidDevice(token, prefs.displayName)
                refreshAll()
                "Android FCM device registered"
            }
        }
    }

    private fun refreshAll() {
        // This branch writes views directly, so it must run on the UI thread. It also clears the
        // caches so the "first" buttons cannot act on another account's data.
        if (prefs.sessionToken.isNullOrBlank()) {
            requests = JSONArray()
            friends = JSONArray()
            requestsView.text = "Create an account first"
            friendsView.text = "No friends loaded"
            timelineView.text = "No timeline loaded"
            alarmsView.text = "No alarms loaded"
            return
        }
        runApi("Refreshing") {
            // The four requests run one after another on the background thread. The caches are
            // replaced at once, while the views are updated later on the UI thread. If a later
            // request fails, the caches already replaced keep their new values and the status
            // shows the error.
            requests = api().friendRequests()
            friends = api().friends()
            val events = api().events()
            val alarms = api().alarms()
            runOnUiThread {
                requestsView.text = formatRequests(requests)
                friendsView.text = formatFriends(friends)
                timelineView.text = formatEvents(events)
                alarmsView.text = formatAlarms(alarms)
            }
            "Updated"
        }
    }

    private fun refreshAccount() {
        // The pair code shows "-" when the stored value is null.
        accountView.text = if (prefs.sessionToken.isNullOrBlank()) {
            "No local account"
        } else {
            "${prefs.displayName}\nPair code: ${prefs.pairCode ?: "-"}"
        }
    }

    // Runs the block on a background thread and shows its result, or the error, as status.
    private fun runApi(loading: String, block: () -> String) {
        // Every call starts its own thread with no queue. When several calls run together,
        // whichever finishes last sets the final status.
        runOnUiThread { setStatus(loading) }
        Thread {
            val result = try {
                block()
            } catch (error: Throwable) {
                "Error: ${error.message}"
            }
            runOnUiThread { setStatus(result) }
        }.start()
    }

    /**
     * A blank name field keeps the stored name rather than erasing it. The stored session token is
     * attached to every request.
     */
    private fun api(): AlarmFriendsApi {
        prefs.baseUrl = baseUrlField.text.toString()
        prefs.displayName = nameField.text.toString().ifBlank { prefs.displayName }
        return AlarmFriendsApi(this, prefs.baseUrl, prefs.sessionToken)
    }

    /**
     * Used only for account creation, before any session token exists.
     */
    private fun apiWithoutToken(): AlarmFriendsApi {
        prefs.baseUrl = baseUrlField.text.toString()
        return AlarmFriendsApi(this, prefs.baseUrl, null)
    }

    private fun setStatus(value: String) { statusView.text = value }

    private fun section(text: String): TextView = label(text, 20f).apply { setPadding(0, 28, 0, 8) }

    /**
     * Labels are made selectable, so the pair code and timeline text can be copied.
     */
    private fun label(text: String, size: Float): TextView = TextView(this).apply { this.text = text; textSize = size; setTextIsSelectable(true) }

    /**
     * Multi-line is allowed, so pasted values may wrap.
     */
    private fun edit(hint: String, value: String): EditText = EditText(this).apply { this.hint = hint; setText(value); isSingleLine = false }

    private fun button(title: String, action: (View) -> Unit): Button = Button(this).apply { text = title; setOnClickListener(action) }

    /**
     * Each request line shows only the requester's display name. optString turns a missing key
     * into an empty string.
     */
    private fun formatRequests(items: JSONArray): String {
        if (items.length() == 0) return "No pending requests"
        return (0 until items.length()).joinToString("\n") { index ->
            "Request from ${items.getJSONObject(index).optString("requester_display_name")}"
        }
    }

    /**
     * Numbering starts at 1, while the "first friend" actions use index 0 of the same array.
     */
    private fun formatFriends(items: JSONArray): String {
        if (items.length() == 0) return "No friends yet"
        return (0 until items.length()).joinToString("\n") { index ->
            val item = items.getJSONObject(index)
            "${index + 1}. ${item.optString("display_name")}"
        }
    }

    /**
     * Only the first 20 events are shown, separated by blank lines. The backend's order is kept,
     * so which 20 appear depends on that order.
     */
    private fun formatEvents(items: JSONArray): String {
        if (items.length() == 0) return "No timeline events yet"
        return (0 until minOf(items.length(), 20)).joinToString("\n\n") { index ->
            val item = items.getJSONObject(index)
            "${item.optString("createdAt")}\n${item.optString("message")}"
        }
    }

    /**
     * Only the first 10 alarms are shown. Each one takes three lines: title and status, then
     * direction and friend name, then fire time.
     */
    private fun formatAlarms(items: JSONArray): String {
        if (items.length() == 0) return "No alarms yet"
        return (0 until minOf(items.length(), 10)).joinToString("\n\n") { index ->
            val item = items.getJSONObject(index)
            "${item.optString("title")} ${item.optString("status")}\n${item.optString("direction")} ${item.optString("friendDisplayName")}\n${item.optString("fireAt")}"
        }
    }
}
