/*
 * Outcome of a phone lookup: Success carries the parsed reply, while the objects and Error stand
 * for the authentication, usage-limit, scope, credit and other failures that parseResponse derives
 * from HTTP status codes.
 */
package com.selvavex.posagent

sealed class LookupResult {
    data class Success(
        val phone: String,
        val blacklisted: Boolean,
        val riskLevel: String,
        val message: String,
        val riskScore: Int,
        val canReport: Boolean = true,
        val source: String? = null,
        val blacklistedNumberId: Int? = null
    ) : LookupResult()

    object Unauthorized : LookupResult()
    object UsageLimitExceeded : LookupResult()
    object InsufficientScope : LookupResult()
    object InsufficientCredits : LookupResult()
    data class Error(val message: String) : LookupResult()
}
