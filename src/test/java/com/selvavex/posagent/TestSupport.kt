/*
 * Gives the Robolectric tests shared access to the application, its preferences, the mock server's
 * request queues and the main looper. A reply is enqueued before an action, and sent() later takes
 * the recorded requests in order. idleUntil bridges the main looper and OkHttp's background
 * threads by alternately idling and sleeping until a condition yields a value.
 */
package com.selvavex.posagent

import android.accessibilityservice.AccessibilityService
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.preference.PreferenceFragment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * This is a getter, so each access reads the current test's application.
 */
val appContext: Context get() = RuntimeEnvironment.getApplication()

val prefs: SharedPreferences get() = appContext.getSharedPreferences(PosAgentSettings.PREFS_NAME, Context.MODE_PRIVATE)

/**
 * commit() writes synchronously, so the URL is in place before the service reads it.
 */
fun useServer(server: MockWebServer) =
    prefs.edit().putString(PosAgentSettings.KEY_API_BASE_URL, server.url("/").toString()).commit()

/**
 * Replies are served in the order they were enqueued.
 */
fun MockWebServer.reply(body: String, code: Int = 200) = enqueue(MockResponse().setResponseCode(code).setBody(body))

/**
 * readUtf8 consumes the body buffer, and an empty body leaves a trailing space, as in "DELETE
 * /api/report/7 ".
 */
fun RecordedRequest.line() = "$method $path ${body.readUtf8()}"

/**
 * takeRequest blocks with no timeout until a request arrives.
 */
fun MockWebServer.sent() = takeRequest().line()

/** Android calls onServiceConnected once the user has turned the service on. */
fun connectAsAndroid(service: AccessibilityService) {
    // The method is protected, so it is called through reflection.
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
        .apply { isAccessible = true }
        .invoke(service)
}

fun launchSettings(): PreferenceFragment {
    // setup() runs the activity through create, start and resume, so the settings fragment is
    // attached.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return activity.fragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragment
}

fun PreferenceFragment.click(key: String) {
    findPreference(key).performClick(preferenceScreen)
    idleMain()
}

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

fun latestToast() = ShadowToast.getTextOfLatestToast()

fun string(id: Int, vararg args: Any): String = appContext.getString(id, *args)

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] gives a value, while OkHttp answers on its own threads. */
fun <T : Any> idleUntil(what: String, done: () -> T?): T {
    repeat(300) {
        idleMain()
        done()?.let { return it }
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
    throw AssertionError()
}
