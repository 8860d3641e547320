/*
 * Update check outcome: an available version with changelog URL, up to date, or an error message.
 */
package com.selvavex.posagent

sealed class UpdateCheckResult {
    data class Available(val version: String, val changelogUrl: String) : UpdateCheckResult()
    object UpToDate : UpdateCheckResult()
    data class Error(val message: String) : UpdateCheckResult()
}
