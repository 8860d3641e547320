/*
 * Report request outcome: success with a message and optional blacklisted number id, four fixed
 * refusals, or an error message.
 */
package com.selvavex.posagent

sealed class ReportResult {
    data class Success(val message: String, val blacklistedNumberId: Int? = null) : ReportResult()
    object Unauthorized : ReportResult()
    object AccountNotVerified : ReportResult()
    object InsufficientScope : ReportResult()
    object RateLimited : ReportResult()
    data class Error(val message: String) : ReportResult()
}
