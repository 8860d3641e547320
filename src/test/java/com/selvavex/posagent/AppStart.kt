package com.selvavex.posagent

import android.preference.PreferenceGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start on Robolectric (not a test): connects the service, opens MainActivity, prints its rows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        connectAsAndroid(Robolectric.setupService(PosAgentAccessibilityService::class.java))
        printRows(launchSettings().preferenceScreen, "")
    }

    private fun printRows(group: PreferenceGroup, indent: String) {
        for (i in 0 until group.preferenceCount) {
            val row = group.getPreference(i)
            println("$indent${row.title}" + (row.summary?.let { ": $it" } ?: ""))
            if (row is PreferenceGroup) printRows(row, "$indent  ")
        }
    }
}
