/*
 * Holds the app's persistent settings in a private SharedPreferences file. Every property reads on
 * each access and writes asynchronously with apply(). baseUrl and displayName always return a
 * fallback value. clearAccount signs the user out but keeps the server URL and display name.
 */
package com.zenrevik.alarmfriends

import android.content.Context
import android.content.SharedPreferences

class AlarmPrefs(context: Context) {
  private val prefs: SharedPreferences = context.getSharedPreferences("alarmFriends", Context.MODE_PRIVATE)

  var baseUrl: String
    get() = prefs.getString("baseUrl", "https://api.example") ?: "https://api.example"
    set(value) = prefs.edit().putString("baseUrl", value).apply()

  /**
   * Assigning null stores nothing for the key, so the getter then returns null.
   */
  var sessionToken: String?
    get() = prefs.getString("sessionToken", null)
    set(value) = prefs.edit().putString("sessionToken", value).apply()

  var userId: String?
    get() = prefs.getString("userId", null)
    set(value) = prefs.edit().putString("userId", value).apply()

  var displayName: String
    get() = prefs.getString("displayName", "Alex Android") ?: "Alex Android"
    set(value) = prefs.edit().putString("displayName", value).apply()

  var pairCode: String?
    get() = prefs.getString("pairCode", null)
    set(value) = prefs.edit().putString("pairCode", value).apply()

  fun clearAccount() {
    prefs.edit()
      .remove("sessionToken")
      .remove("userId")
      .remove("pairCode")
      .apply()
  }
}
