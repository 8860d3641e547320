package com.selvavex.posagent

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceFragment
import android.provider.Settings
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.selvavex.posagent.PosAgentSettings as Stored
import com.selvavex.posagent.databinding.ListItemAppBinding
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    private fun open(latestRelease: String = "{}"): PreferenceFragment {
        useServer(server)
        server.reply(latestRelease)
        return launchSettings()
    }

    private fun PreferenceFragment.enter(key: String, value: String) {
        click(key)
        (shadowOf(latestDialog()).view as EditText).setText(value)
        pressOk()
    }

    private fun pressOk() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
    }

    private fun PreferenceFragment.summary(key: String) = findPreference(key).summary.toString()

    @Test
    fun apiKeyAndBaseUrlAreCheckedThenStored() {
        val screen = open()
        screen.enter(Stored.KEY_API_TOKEN, "sk_123")
        assertEquals(string(R.string.error_api_key_format), latestToast())
        assertNull(Stored.getApiToken(appContext))
        screen.enter(Stored.KEY_API_TOKEN, "tb_live_123")
        assertEquals("tb_live_123", Stored.getApiToken(appContext))
        assertEquals(string(R.string.summary_api_key_set), screen.summary(Stored.KEY_API_TOKEN))
        screen.enter(Stored.KEY_API_BASE_URL, "http://127.0.0.1:8080")
        assertEquals("http://127.0.0.1:8080", Stored.getApiBaseUrl(appContext))
        assertEquals("http://127.0.0.1:8080", screen.summary(Stored.KEY_API_BASE_URL))
    }

    @Test
    fun posAppIsPickedFromTheLauncherApps() {
        val pos = ComponentName("com.example.pos", "com.example.pos.Till")
        shadowOf(appContext.packageManager).apply {
            addActivityIfNotPresent(pos)
            addIntentFilterForActivity(pos, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val screen = open()
        screen.click(Stored.KEY_POS_PACKAGE_NAME)
        shadowOf(latestDialog()).clickOnItem(0)
        val list = (shadowOf(latestDialog()).view as LinearLayout).getChildAt(1) as ListView
        val rows = idleUntil("the app list") { list.adapter?.takeIf { it.count > 0 } }
        val position = (0 until rows.count).first {
            ListItemAppBinding.bind(rows.getView(it, null, list)).appPackageName.text == "com.example.pos"
        }
        list.performItemClick(null, position, 0)
        assertEquals("com.example.pos", Stored.getPosPackageName(appContext))
        assertEquals(string(R.string.summary_pos_package_set, "com.example.pos"), screen.summary(Stored.KEY_POS_PACKAGE_NAME))
    }

    @Test
    fun watchingAllAppsIsConfirmedFirst() {
        val screen = open()
        screen.click(Stored.KEY_POS_SCAN_MODE)
        shadowOf(latestDialog()).clickOnItem(1)
        idleMain()
        pressOk()
        assertTrue(Stored.getWatchAllApps(appContext))
        assertEquals(string(R.string.summary_pos_scan_mode_all), screen.summary(Stored.KEY_POS_SCAN_MODE))
    }

    @Test
    fun badgeChoicesAndPauseAreStoredForTheService() {
        val screen = open()
        for (key in listOf(Stored.KEY_BADGE_POSITION, Stored.KEY_NOTIFICATION_DURATION_MS)) {
            screen.click(key)
            shadowOf(latestDialog()).clickOnItem(4)
            idleMain()
        }
        screen.click(Stored.KEY_SCANNING_PAUSED)
        assertEquals(BadgePosition.CUSTOM, Stored.getBadgePosition(appContext))
        assertEquals(BadgePosition.CUSTOM.label, screen.summary(Stored.KEY_BADGE_POSITION))
        assertEquals(Stored.NOTIFICATION_DURATION_FOREVER, Stored.getNotificationDurationMs(appContext))
        assertTrue(Stored.getScanningPaused(appContext))
    }

    @Test
    fun withoutTheServiceTheStatusSaysOffAndTheTestBadgeIsRefused() {
        val screen = open()
        assertEquals(string(R.string.summary_accessibility_inactive), screen.summary(MainActivity.KEY_ACCESSIBILITY_STATUS))
        screen.click(MainActivity.KEY_TEST_BADGE)
        assertEquals(string(R.string.error_accessibility_required_for_test), latestToast())
        screen.click(MainActivity.KEY_ACCESSIBILITY_STATUS)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)
    }

    @Test
    fun newerReleaseShowsTheUpdateItem() {
        val screen = open("""{"version":"9.1.0","changelog_url":"https://service.example/changes"}""")
        val update = idleUntil("the update item") { screen.findPreference(MainActivity.KEY_UPDATE) }
        assertEquals(string(R.string.summary_update_available, "9.1.0"), update.summary)
        update.performClick(screen.preferenceScreen)
        assertEquals("https://service.example/changes", shadowOf(screen.activity).nextStartedActivity.dataString)
    }
}
