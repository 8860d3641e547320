/*
 * Stores and reads the agent's configuration in one private SharedPreferences file, with each
 * getter supplying a fallback when a key is absent or unparsable. Every accessor reopens the file
 * through prefs(), and every setter commits asynchronously with apply(). Scan mode is read from
 * the newer string key first, and setWatchAllApps writes only that key. isConfigured combines the
 * token and scan-mode getters, while the isValid helpers check raw strings without touching
 * storage.
 */
package com.selvavex.posagent

import android.content.Context
import android.content.SharedPreferences

object PosAgentSettings {
    const val PREFS_NAME = "pos_agent_settings"
    const val KEY_API_TOKEN = "api_token"
    const val KEY_API_BASE_URL = "api_base_url"
    const val KEY_POS_PACKAGE_NAME = "pos_package_name"
    const val KEY_WATCH_ALL_APPS = "watch_all_apps"
    const val KEY_POS_SCAN_MODE = "pos_scan_mode"
    const val KEY_BADGE_POSITION = "badge_position"
    const val KEY_BADGE_CUSTOM_X = "badge_custom_x"
    const val KEY_BADGE_CUSTOM_Y = "badge_custom_y"
    const val KEY_NOTIFICATION_DURATION_MS = "notification_duration_ms"
    const val KEY_SCANNING_PAUSED = "scanning_paused"

    /**
     * Kept as a string because the duration is stored as a string and parsed in
     * getNotificationDurationMs.
     */
    const val DEFAULT_NOTIFICATION_DURATION_MS = "3000"
    /**
     * A stored "-1" parses to this value and is returned unchanged, so callers must tell it apart
     * from a real duration.
     */
    const val NOTIFICATION_DURATION_FOREVER = -1L
    const val DEFAULT_BASE_URL = "https://service.example"

    /**
     * Going through the application context resolves the same file whichever context the caller
     * passes.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getApiToken(context: Context): String? = prefs(context).getString(KEY_API_TOKEN, null)

    fun setApiToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_API_TOKEN, token).apply()
    }

    fun getApiBaseUrl(context: Context): String =
        prefs(context).getString(KEY_API_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL

    fun getPosPackageName(context: Context): String? =
        prefs(context).getString(KEY_POS_PACKAGE_NAME, null)

    fun getWatchAllApps(context: Context): Boolean {
        val prefs = prefs(context)
        // Once any mode string is saved it takes precedence over the boolean, and any value other
        // than "all" means a specific package.
        if (prefs.contains(KEY_POS_SCAN_MODE)) {
            return prefs.getString(KEY_POS_SCAN_MODE, "specific") == "all"
        }

        // Fall back to the legacy boolean setting.
        return prefs.getBoolean(KEY_WATCH_ALL_APPS, false)
    }

    fun setWatchAllApps(context: Context, watchAll: Boolean) {
        prefs(context).edit()
            .putString(KEY_POS_SCAN_MODE, if (watchAll) "all" else "specific")
            .apply()
    }

    fun getBadgePosition(context: Context): BadgePosition {
        val key = prefs(context).getString(KEY_BADGE_POSITION, null)
        return BadgePosition.fromStorageKey(key)
    }

    /**
     * A missing key yields the default string, and a non-numeric stored value such as "abc" also
     * falls back to 3000.
     */
    fun getNotificationDurationMs(context: Context): Long =
        prefs(context)
            .getString(KEY_NOTIFICATION_DURATION_MS, DEFAULT_NOTIFICATION_DURATION_MS)
            ?.toLongOrNull()
            ?: DEFAULT_NOTIFICATION_DURATION_MS.toLong()

    fun setBadgePosition(context: Context, position: BadgePosition) {
        prefs(context).edit().putString(KEY_BADGE_POSITION, position.storageKey).apply()
    }

    fun getBadgeCustomPosition(context: Context): Pair<Int, Int>? {
        val prefs = prefs(context)
        // Presence is judged by the X key alone; a missing Y would read as 0.
        if (!prefs.contains(KEY_BADGE_CUSTOM_X)) return null
        return Pair(prefs.getInt(KEY_BADGE_CUSTOM_X, 0), prefs.getInt(KEY_BADGE_CUSTOM_Y, 0))
    }

    fun setBadgeCustomPosition(context: Context, x: Int, y: Int) {
        prefs(context).edit()
            .putInt(KEY_BADGE_CUSTOM_X, x)
            .putInt(KEY_BADGE_CUSTOM_Y, y)
            .apply()
    }

    fun getScanningPaused(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SCANNING_PAUSED, false)

    /**
     * Passing null stores null for this key, which SharedPreferences treats as removing it.
     */
    fun setPosPackageName(context: Context, value: String?) {
        prefs(context).edit().putString(KEY_POS_PACKAGE_NAME, value).apply()
    }

    /**
     * True only with a non-blank token plus either watch-all mode or a non-blank package name; a
     * token with mode "specific" and no package gives false.
     */
    fun isConfigured(context: Context): Boolean {
        val token = getApiToken(context)
        return !token.isNullOrBlank() && (getWatchAllApps(context) || !getPosPackageName(context).isNullOrBlank())
    }

    /**
     * Checks only the prefix, not the length or the remaining characters.
     */
    fun isValidToken(token: String): Boolean = token.startsWith("tb_live_")

    /**
     * Plain HTTP passes only for the three listed local prefixes; everything else needs https.
     */
    fun isValidBaseUrl(url: String): Boolean =
        url.startsWith("https://") ||
            url.startsWith("http://localhost") ||
            url.startsWith("http://127.0.0.1") ||
            url.startsWith("http://10.0.2.2")

    /**
     * Requires at least two dot-separated segments, each starting with a letter: "com.pos" passes,
     * while "pos" and "com.1pos" fail.
     */
    fun isValidPackageName(name: String): Boolean =
        name.matches(Regex("""^[a-zA-Z][a-zA-Z0-9_]*(\.[a-zA-Z][a-zA-Z0-9_]*)+$"""))
}
