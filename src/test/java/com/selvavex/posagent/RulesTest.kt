/*
 * Exercises the pure rules and the stored-settings helpers, each with values placed at its
 * boundary: ten digits versus nine, five trimmed characters versus four, numeric version parts,
 * and fallbacks for unknown or malformed stored values. The settings tests read and write the
 * Robolectric application's preferences through the shared prefs helper.
 */
package com.selvavex.posagent

import com.selvavex.posagent.PosAgentSettings as Settings
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on: field detection, versions, badge positions and the stored settings. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Only this field class yields digits or addresses; the same text from a TextView gives null.
     */
    private val editText = "android.widget.EditText"

    @Test
    fun phoneDigitsComeOnlyFromEditTextsWithTenDigits() {
        // Formatting characters are stripped, and nine digits give null.
        assertEquals("5551234567", digitsFromFieldText(editText, "(555) 123-4567"))
        assertNull(digitsFromFieldText("android.widget.TextView", "(555) 123-4567"))
        assertNull(digitsFromFieldText(editText, "555-123-456"))
    }

    @Test
    fun addressFieldsAreFoundByKeywordAndNeedFiveTrimmedCharacters() {
        // The keyword may sit in the hint (the first argument) or in the view id (the third), and
        // "street" counts as well.
        assertTrue(looksLikeAddressField("Delivery Address", null, null))
        assertTrue(looksLikeAddressField(null, null, "com.pos:id/street_line"))
        assertFalse(looksLikeAddressField("Phone", "Customer phone", "com.pos:id/phone"))
        // The trimmed text is returned: "1 Elm" has exactly five characters and passes, "ab"
        // fails, and a non-address field or a non-EditText gives null.
        assertEquals("1 Elm", addressFromFieldText(editText, true, "  1 Elm  "))
        assertNull(addressFromFieldText(editText, true, "  ab  "))
        assertNull(addressFromFieldText(editText, false, "12 Main St"))
        assertNull(addressFromFieldText("android.widget.TextView", true, "12 Main St"))
    }

    @Test
    fun memoriesResetBelowTheirMinimums() {
        // Nine digits are below the ten-digit minimum, and "abcd" trims to four characters, one
        // short of five.
        assertTrue(shouldResetPhoneMemory("555-123-456 ext"))
        assertFalse(shouldResetPhoneMemory("(555) 123-4567"))
        assertTrue(shouldResetAddressMemory("  abcd  "))
        assertFalse(shouldResetAddressMemory("1 Elm"))
    }

    @Test
    fun versionsCompareComponentByComponent() {
        // Parts compare as numbers, so 10 beats 9. "1.0" is not newer than "1", and "1.0.1" is
        // newer than "1.beta".
        assertTrue(isNewerVersion("1.10", "1.9"))
        assertFalse(isNewerVersion("1.2", "1.10"))
        assertFalse(isNewerVersion("1.0", "1"))
        assertTrue(isNewerVersion("1.0.1", "1.beta"))
    }

    @Test
    fun unknownBadgePositionKeysFallBackToTopRight() {
        assertEquals(BadgePosition.BOTTOM_LEFT, BadgePosition.fromStorageKey("bottom_left"))
        assertEquals(BadgePosition.TOP_RIGHT, BadgePosition.fromStorageKey("middle"))
        assertEquals(BadgePosition.TOP_RIGHT, BadgePosition.fromStorageKey(null))
    }

    @Test
    fun validatorsAcceptOnlyTheirFormats() {
        // Tokens without the live prefix are rejected, plain http is refused, and package names
        // need a dot with each part starting with a letter.
        assertFalse(Settings.isValidToken("tb_test_abc"))
        assertTrue(Settings.isValidBaseUrl("https://api.example"))
        assertFalse(Settings.isValidBaseUrl("http://api.example"))
        assertTrue(Settings.isValidPackageName("com.pos"))
        assertFalse(Settings.isValidPackageName("pos"))
        assertFalse(Settings.isValidPackageName("com.1pos"))
    }

    @Test
    fun scanModeKeyOverridesTheLegacyBoolean() {
        // The legacy boolean is read while no scan-mode key exists, and the setter writes a
        // scan-mode key that then wins.
        prefs.edit().putBoolean(Settings.KEY_WATCH_ALL_APPS, true).commit()
        assertTrue(Settings.getWatchAllApps(appContext))
        Settings.setWatchAllApps(appContext, false)
        assertFalse(Settings.getWatchAllApps(appContext))
    }

    @Test
    fun durationFallsBackToThreeSecondsUnlessNumeric() {
        // With nothing stored, or with a non-numeric string, the duration is 3000 ms.
        assertEquals(3000L, Settings.getNotificationDurationMs(appContext))
        prefs.edit().putString(Settings.KEY_NOTIFICATION_DURATION_MS, "soon").commit()
        assertEquals(3000L, Settings.getNotificationDurationMs(appContext))
    }

    @Test
    fun customPositionIsNullUntilSet() {
        assertNull(Settings.getBadgeCustomPosition(appContext))
        Settings.setBadgeCustomPosition(appContext, 5, 9)
        assertEquals(5 to 9, Settings.getBadgeCustomPosition(appContext))
    }

    @Test
    fun configuredNeedsATokenAndAnAppOrWatchAll() {
        // Configuration needs a token plus either a watched package or watch-all mode.
        Settings.setPosPackageName(appContext, "com.pos")
        assertFalse(Settings.isConfigured(appContext))
        Settings.setApiToken(appContext, "tb_live_abc")
        assertTrue(Settings.isConfigured(appContext))
        Settings.setPosPackageName(appContext, null)
        assertFalse(Settings.isConfigured(appContext))
        Settings.setWatchAllApps(appContext, true)
        assertTrue(Settings.isConfigured(appContext))
    }
}
