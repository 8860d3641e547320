/*
 * Drives the accessibility service end to end under Robolectric: each test feeds synthetic
 * text-change events, badge button presses or touches into a connected service, a MockWebServer
 * answers its API calls, and results are read back from the overlay views that Robolectric's
 * window manager records. Setup order matters: the server URL, token and watched package are
 * stored before the service is created and connected. A reply must be enqueued before the action
 * that sends its request. Because answers arrive on OkHttp threads, nextBadge polls until a new
 * badge view appears, and the requests are checked afterwards, in order, through server.sent().
 */
package com.selvavex.posagent

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class PosAgentAccessibilityServiceTest {
    private val server = MockWebServer()
    /**
     * JUnit builds a fresh test object for each test, so each test gets its own controller and
     * service.
     */
    private val controller = Robolectric.buildService(PosAgentAccessibilityService::class.java)
    private val service get() = controller.get()

    @Before
    fun connect() {
        // The base URL is stored before create(), so every call the service makes goes to the mock
        // server.
        useServer(server)
        PosAgentSettings.setApiToken(appContext, "tb_live_abc")
        PosAgentSettings.setPosPackageName(appContext, "com.example.pos")
        controller.create()
        connectAsAndroid(service)
    }

    @After
    fun stop() {
        controller.destroy()
        server.shutdown()
    }

    /**
     * All views currently added to the service's window manager; callers take the last one as the
     * newest badge.
     */
    private fun badges() =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    /** Runs [action], then waits for the badge that replaces the one shown before it. */
    private fun nextBadge(action: () -> Unit): LinearLayout {
        // The identity check (!==) means a badge that was removed and re-added counts as new,
        // while the badge already showing does not.
        val before = badges().lastOrNull()
        action()
        return idleUntil("a new badge") { badges().lastOrNull()?.takeIf { it !== before } } as LinearLayout
    }

    /**
     * The source node carries the hint text, so a hint naming an address makes the service treat
     * the field as an address field, while a null hint leaves it a phone field.
     */
    private fun type(text: String, app: String = "com.example.pos", hint: String? = null) {
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
        event.packageName = app
        event.className = "android.widget.EditText"
        event.text.add(text)
        shadowOf(event).setSourceNode(AccessibilityNodeInfo.obtain().apply { hintText = hint })
        service.onAccessibilityEvent(event)
    }

    /**
     * blacklisted is true exactly when an id is given, and can_report is false only for the
     * "private" source; a null source is written as JSON null. For example ("high", "shared", 4)
     * gives blacklisted true, can_report true, source "shared" and id 4.
     */
    private fun lookupReply(level: String, source: String?, id: Int?) = server.reply(
        """{"phone":"5551234567","blacklisted":${id != null},"risk_level":"$level","can_report":${source != "private"},
           "source":${source?.let { "\"$it\"" }},"blacklisted_number_id":$id}"""
    )

    /**
     * A badge holds its message as child 0 and its buttons as the children after it.
     */
    private fun LinearLayout.text() = (getChildAt(0) as TextView).text.toString()
    private fun LinearLayout.color() = (background as ColorDrawable).color
    /**
     * first throws NoSuchElementException when no button has the label, which fails the test.
     */
    private fun LinearLayout.press(label: String) =
        (1 until childCount).map { getChildAt(it) as Button }.first { it.text == label }.performClick()

    /**
     * The down time, event time and meta state are all zero; only the action and coordinates
     * matter here.
     */
    private fun LinearLayout.touch(action: Int, x: Float, y: Float) =
        dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun phoneTypedInTheWatchedAppShowsItsRisk() {
        lookupReply("high", "shared", 4)
        val badge = nextBadge { type("(555) 123-4567") }
        // The formatted input reaches the API as its ten bare digits.
        assertEquals("POST /api/lookup {\"phone\":\"5551234567\"}", server.sent())
        assertEquals(appContext.getColor(R.color.risk_high), badge.color())
        assertEquals("5551234567: high risk", badge.text())
    }

    @Test
    fun addressFieldListsItsMatches() {
        server.reply("""{"matches":[{"phone":"5559876543","risk_level":"elevated"}]}""")
        // The "Delivery address" hint turns the same text-change event into an address lookup.
        val badge = nextBadge { type("12 Harbour St", hint = "Delivery address") }
        assertEquals("POST /api/lookup {\"address\":\"12 Harbour St\"}", server.sent())
        assertEquals("5559876543: elevated risk", badge.text())
        assertEquals(appContext.getColor(R.color.risk_elevated), badge.color())
        // An empty matches list produces the fallback sentence instead of a risk line.
        server.reply("""{"matches":[]}""")
        assertEquals("No numbers on record for this address.", nextBadge { type("7 Orchard Rd", hint = "Address") }.text())
    }

    @Test
    fun otherAppsPausedScanningAndRepeatsSendNothing() {
        // This is ignored because only com.example.pos is watched.
        type("5551234567", app = "com.example.chat")
        lookupReply("none", null, null)
        nextBadge { type("5551234567") }
        // These are the same ten digits as the last lookup, so no second request is sent.
        type("(555) 123-4567")
        PosAgentSettings.setWatchAllApps(appContext, true)
        // Once scanning is paused, even watch-all mode sends nothing for the chat app.
        prefs.edit().putBoolean(PosAgentSettings.KEY_SCANNING_PAUSED, true).commit()
        type("5550001111", app = "com.example.chat")
        // Pending main-thread work runs before the count, so a late request would still be
        // counted.
        idleMain()
        assertEquals(1, server.requestCount)
    }

    @Test
    fun reportThenUndoAndRemove() {
        lookupReply("none", null, null)
        val found = nextBadge { type("5551234567") }
        server.reply("""{"message":"Reported.","blacklisted_number_id":7}""")
        val reported = nextBadge { found.press("Report") }
        assertEquals(appContext.getColor(R.color.risk_private), reported.color())
        server.reply("""{"message":"Report undone."}""")
        val undone = nextBadge { reported.press("Undo") }
        assertEquals(appContext.getColor(R.color.risk_cleared), undone.color())
        assertEquals("Report undone.", undone.text())
        // Typing an empty field resets the remembered number, so the same number is looked up
        // again rather than skipped as a repeat.
        type("")
        lookupReply("unconfirmed", "private", 3)
        val listed = nextBadge { type("5551234567") }
        // The 403 error body's message is shown on the badge as it stands.
        server.reply("""{"message":"Shared numbers cannot be removed."}""", 403)
        assertEquals("Shared numbers cannot be removed.", nextBadge { listed.press("Remove") }.text())
        // List(5) takes the requests in the order they were sent, and drop(1) discards the first
        // lookup, leaving the report, the undo, the second lookup and the remove.
        val requests = List(5) { server.sent() }.drop(1)
        assertEquals(listOf("POST /api/report {\"phone\":\"5551234567\",\"report_category\":\"fraud\"}",
            "DELETE /api/report/7 ", "POST /api/lookup {\"phone\":\"5551234567\"}", "DELETE /api/blacklist/3 "), requests)
    }

    @Test
    fun badgeHidesAfterItsDurationOrMovesInCustomModeUntilTapped() {
        nextBadge { service.showTestBadge() }
        // The default 3000 ms duration has passed, so the badge is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(0, badges().size)
        // The duration is stored as a string, and "-1" keeps the badge up; the five-minute idle
        // below shows that it stays.
        prefs.edit().putString(PosAgentSettings.KEY_NOTIFICATION_DURATION_MS, "-1").commit()
        PosAgentSettings.setBadgePosition(appContext, BadgePosition.CUSTOM)
        val badge = nextBadge { service.showTestBadge() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        // A drag from (10, 10) to (60, 90) moves the badge 50 right and 80 down, and that is
        // stored as the custom position and applied to the layout x.
        badge.touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        badge.touch(MotionEvent.ACTION_MOVE, 60f, 90f)
        badge.touch(MotionEvent.ACTION_UP, 60f, 90f)
        assertEquals(50 to 80, PosAgentSettings.getBadgeCustomPosition(appContext))
        assertEquals(50, (badges().single().layoutParams as WindowManager.LayoutParams).x)
        // A down and up with no move in between counts as a tap and dismisses the badge.
        badge.touch(MotionEvent.ACTION_DOWN, 60f, 90f)
        badge.touch(MotionEvent.ACTION_UP, 60f, 90f)
        assertEquals(0, badges().size)
    }

    @Test
    fun settingsShowTheRunningServiceAndItsTestBadge() {
        // This empty reply serves the release check that the settings screen makes; its path is
        // asserted below.
        server.reply("{}")
        val screen = launchSettings()
        screen.click(PosAgentSettings.KEY_SCANNING_PAUSED)
        assertEquals(string(R.string.summary_accessibility_active_paused),
            screen.findPreference(MainActivity.KEY_ACCESSIBILITY_STATUS).summary)
        val badge = nextBadge { screen.click(MainActivity.KEY_TEST_BADGE) }
        assertEquals(appContext.getColor(R.color.risk_high), badge.color())
        // Pressing Report on the test badge only shows a preview toast; the 200 ms wait confirms
        // that no report request follows.
        badge.press("Report")
        assertEquals(string(R.string.toast_test_report_preview), latestToast())
        assertEquals("/api/releases/latest?platform=android", server.takeRequest().path)
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS))
    }
}
