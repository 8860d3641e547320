/*
 * Calls the lookup service's HTTP API to look up a phone number or an address, file a report, undo
 * it, remove a blacklisted number and check for a newer release. The token-based calls take the
 * API token and base URL from PosAgentSettings by default. When no token is stored they return an
 * Error without sending anything. Each call enqueues its OkHttp request inside
 * suspendCancellableCoroutine, so cancelling the coroutine cancels the HTTP call, and hands the
 * response to an internal parse function that maps status codes and JSON fields onto a sealed
 * result type.
 */
package com.selvavex.posagent

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

// ── Version comparison ────────────────────────────────────────────────────────

/** Compares dot-separated versions component by component; non-numeric parts count as 0. */
fun isNewerVersion(latest: String, current: String): Boolean {
    val parse = { s: String -> s.split(".").map { it.toIntOrNull() ?: 0 } }
    val l = parse(latest)
    val c = parse(current)
    // The shorter list is padded with zeros and the first differing component decides: "1.10"
    // against "1.9" compares 10 > 9 and returns true, while "2.0" against "2" never differs and
    // falls through to false.
    for (i in 0 until maxOf(l.size, c.size)) {
        val lv = l.getOrElse(i) { 0 }
        val cv = c.getOrElse(i) { 0 }
        if (lv != cv) return lv > cv
    }
    return false
}

class LookupApiClient(private val context: Context) {

    /**
     * One client is shared by every request; a connect or read that exceeds 8 seconds reaches
     * onFailure as an IOException and becomes an Error carrying its message.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Default arguments are evaluated on every call, so a token or base URL changed in settings
     * takes effect on the next lookup without rebuilding this client.
     */
    suspend fun lookup(
        phone: String,
        token: String? = PosAgentSettings.getApiToken(context),
        baseUrl: String = PosAgentSettings.getApiBaseUrl(context)
    ): LookupResult {
        // A null token stops here before any request is built, so an unconfigured install never
        // sends an unauthenticated lookup.
        if (token == null) {
            return LookupResult.Error("Not configured — open the app and add your API key.")
        }

        val body = JSONObject().put("phone", phone).toString()
            .toRequestBody(jsonMediaType)

        // trimEnd removes trailing slashes, so a base URL ending in '/' still yields
        // ".../api/lookup" with a single slash.
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/lookup")
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(body)
            .build()

        // The coroutine stays suspended until exactly one callback resumes it;
        // invokeOnCancellation cancels the in-flight call if the caller's coroutine is cancelled
        // first.
        return suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A null exception message falls back to "Network error", so the Error always
                    // has displayable text.
                    cont.resume(LookupResult.Error(e.message ?: "Network error"))
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read and parsed on OkHttp's callback thread before the coroutine
                    // resumes with the finished result.
                    cont.resume(parseResponse(response))
                }
            })
        }
    }

    /**
     * Posts to the same /api/lookup endpoint as lookup, differing only in sending an "address" key
     * instead of "phone", and decodes the reply with parseAddressResponse.
     */
    suspend fun lookupByAddress(
        address: String,
        token: String? = PosAgentSettings.getApiToken(context),
        baseUrl: String = PosAgentSettings.getApiBaseUrl(context)
    ): AddressLookupResult {
        if (token == null) {
            return AddressLookupResult.Error("Not configured — open the app and add your API key.")
        }

        val body = JSONObject().put("address", address).toString()
            .toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/lookup")
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(body)
            .build()

        return suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resume(AddressLookupResult.Error(e.message ?: "Network error"))
                }

                override fun onResponse(call: Call, response: Response) {
                    cont.resume(parseAddressResponse(response))
                }
            })
        }
    }

    /**
     * Posts the number with its report category to /api/report; a successful reply may carry a
     * blacklisted_number_id, the kind of id undoReport and removeFromBlacklist take.
     */
    suspend fun report(
        phone: String,
        reportCategory: String,
        token: String? = PosAgentSettings.getApiToken(context),
        baseUrl: String = PosAgentSettings.getApiBaseUrl(context)
    ): ReportResult {
        if (token == null) {
            return ReportResult.Error("Not configured — open the app and add your API key.")
        }

        val body = JSONObject()
            .put("phone", phone)
            .put("report_category", reportCategory)
            .toString()
            .toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/report")
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(body)
            .build()

        return suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resume(ReportResult.Error(e.message ?: "Network error"))
                }

                override fun onResponse(call: Call, response: Response) {
                    cont.resume(parseReportResponse(response))
                }
            })
        }
    }

    internal fun parseReportResponse(response: Response): ReportResult {
        // The body is read once into text up front because an OkHttp body can only be consumed
        // once, and every branch below reuses it; a missing body becomes an empty string.
        val text = response.body?.string().orEmpty()

        return when (response.code) {
            200 -> try {
                val json = JSONObject(text)
                ReportResult.Success(
                    message = json.optString("message", "Submitted."),
                    blacklistedNumberId = if (json.isNull("blacklisted_number_id")) null
                        else json.optInt("blacklisted_number_id")
                )
            } catch (e: Exception) {
                ReportResult.Error("Malformed response: ${e.message}")
            }
            401 -> ReportResult.Unauthorized
            403 -> {
                // Distinguish the two 403 cases by the structured `error`
                // field; "scope missing" remains the fallback.
                val errorCode = runCatching { JSONObject(text).optString("error") }.getOrDefault("")

                // A 403 whose body is not JSON yields an empty error code and so maps to
                // InsufficientScope.
                if (errorCode == "account_not_verified") ReportResult.AccountNotVerified
                else ReportResult.InsufficientScope
            }
            429 -> ReportResult.RateLimited
            else -> try {
                // Any other status shows the server's message field when the body is JSON;
                // otherwise, for example with a plain-text 500, it becomes "Unexpected response
                // (HTTP 500)".
                ReportResult.Error(JSONObject(text).optString("message", "Unexpected response (HTTP ${response.code})"))
            } catch (e: Exception) {
                ReportResult.Error("Unexpected response (HTTP ${response.code})")
            }
        }
    }

    /**
     * Sends a bodiless DELETE to /api/report/{id}, which is why no Content-Type header is set, and
     * decodes the reply with parseUndoResponse.
     */
    suspend fun undoReport(
        blacklistedNumberId: Int,
        token: String? = PosAgentSettings.getApiToken(context),
        baseUrl: String = PosAgentSettings.getApiBaseUrl(context)
    ): ReportResult {
        if (token == null) {
            return ReportResult.Error("Not configured — open the app and add your API key.")
        }

        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/report/$blacklistedNumberId")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .delete()
            .build()

        return suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resume(ReportResult.Error(e.message ?: "Network error"))
                }

                override fun onResponse(call: Call, response: Response) {
                    cont.resume(parseUndoResponse(response))
                }
            })
        }
    }

    internal fun parseUndoResponse(response: Response): ReportResult {
        val text = response.body?.string().orEmpty()

        return when (response.code) {
            200 -> try {
                // A 200 without a message field still succeeds with "Removed."; a 200 whose body
                // is not JSON becomes a Malformed response error.
                ReportResult.Success(JSONObject(text).optString("message", "Removed."))
            } catch (e: Exception) {
                ReportResult.Error("Malformed response: ${e.message}")
            }
            401 -> ReportResult.Unauthorized
            403 -> {
                // Only the insufficient_scope error code maps to InsufficientScope; any other 403
                // becomes an Error with the server's message, or the default undo text when the
                // body lacks one or is not JSON.
                val error = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                if (error == "insufficient_scope") ReportResult.InsufficientScope
                else ReportResult.Error(
                    runCatching { JSONObject(text).optString("message", "This report can no longer be undone.") }
                        .getOrDefault("This report can no longer be undone.")
                )
            }
            // A 404 ignores the body and always reports the number as not found.
            404 -> ReportResult.Error("Number not found.")
            else -> try {
                ReportResult.Error(JSONObject(text).optString("message", "Unexpected response (HTTP ${response.code})"))
            } catch (e: Exception) {
                ReportResult.Error("Unexpected response (HTTP ${response.code})")
            }
        }
    }

    /**
     * Follows the same flow as undoReport but deletes /api/blacklist/{id}; its parser differs only
     * in the default 403 text.
     */
    suspend fun removeFromBlacklist(
        blacklistedNumberId: Int,
        token: String? = PosAgentSettings.getApiToken(context),
        baseUrl: String = PosAgentSettings.getApiBaseUrl(context)
    ): ReportResult {
        if (token == null) {
            return ReportResult.Error("Not configured — open the app and add your API key.")
        }

        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/blacklist/$blacklistedNumberId")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .delete()
            .build()

        return suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resume(ReportResult.Error(e.message ?: "Network error"))
                }

                override fun onResponse(call: Call, response: Response) {
                    cont.resume(parseRemoveResponse(response))
                }
            })
        }
    }

    internal fun parseRemoveResponse(response: Response): ReportResult {
        val text = response.body?.string().orEmpty()

        return when (response.code) {
            200 -> try {
                ReportResult.Success(JSONObject(text).optString("message", "Removed."))
            } catch (e: Exception) {
                ReportResult.Error("Malformed response: ${e.message}")
            }
            401 -> ReportResult.Unauthorized
            403 -> {
                // As in parseUndoResponse, a non-JSON 403 body leaves the error code empty and
                // falls through to the default message.
                val error = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                if (error == "insufficient_scope") ReportResult.InsufficientScope
                else ReportResult.Error(
                    runCatching { JSONObject(text).optString("message", "Shared numbers cannot be removed.") }
                        .getOrDefault("Shared numbers cannot be removed.")
                )
            }
            404 -> ReportResult.Error("Number not found.")
            else -> try {
                ReportResult.Error(JSONObject(text).optString("message", "Unexpected response (HTTP ${response.code})"))
            } catch (e: Exception) {
                ReportResult.Error("Unexpected response (HTTP ${response.code})")
            }
        }
    }

    internal fun parseAddressResponse(response: Response): AddressLookupResult {
        val text = response.body?.string().orEmpty()

        return when (response.code) {
            200 -> try {
                val json = JSONObject(text)
                // optJSONArray returns null when "matches" is absent or not an array, leaving the
                // list empty, so a Success can carry zero matches.
                val matchesArray = json.optJSONArray("matches")
                val matches = mutableListOf<AddressMatch>()
                if (matchesArray != null) {
                    for (i in 0 until matchesArray.length()) {
                        // getJSONObject throws if an element is not an object, and that turns the
                        // whole reply into a Malformed response error instead of skipping the
                        // entry.
                        val item = matchesArray.getJSONObject(i)
                        // Missing fields default to an empty phone, risk level "none" and score 0.
                        matches.add(
                            AddressMatch(
                                phone = item.optString("phone"),
                                riskLevel = item.optString("risk_level", "none"),
                                riskScore = item.optInt("risk_score", 0)
                            )
                        )
                    }
                }
                AddressLookupResult.Success(
                    address = json.optString("address"),
                    matches = matches
                )
            } catch (e: Exception) {
                AddressLookupResult.Error("Malformed response: ${e.message}")
            }
            // A 422 shows the server's validation message, falling back to "Invalid address." when
            // the body has none or is not JSON.
            422 -> try {
                val msg = JSONObject(text).optString("message", "Invalid address.")
                AddressLookupResult.Error(msg)
            } catch (e: Exception) {
                AddressLookupResult.Error("Invalid address.")
            }
            // Unlike the report parsers, every 403 here maps to InsufficientScope without
            // inspecting the body, and unlisted statuses ignore any server message.
            429 -> AddressLookupResult.UsageLimitExceeded
            401 -> AddressLookupResult.Unauthorized
            402 -> AddressLookupResult.InsufficientCredits
            403 -> AddressLookupResult.InsufficientScope
            else -> AddressLookupResult.Error("Unexpected response (HTTP ${response.code})")
        }
    }

    /**
     * Sends no Authorization header and needs no token; platform goes into the query string as
     * given, and currentVersion is used only when parsing the reply.
     */
    suspend fun checkLatestVersion(
        platform: String,
        currentVersion: String,
        baseUrl: String = PosAgentSettings.getApiBaseUrl(context)
    ): UpdateCheckResult {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/releases/latest?platform=$platform")
            .header("Accept", "application/json")
            .get()
            .build()

        return suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resume(UpdateCheckResult.Error(e.message ?: "Network error"))
                }

                override fun onResponse(call: Call, response: Response) {
                    cont.resume(parseUpdateCheckResponse(response, currentVersion))
                }
            })
        }
    }

    internal fun parseUpdateCheckResponse(response: Response, currentVersion: String): UpdateCheckResult {
        // isSuccessful covers every 2xx code, so any other status, such as 404, becomes "HTTP 404"
        // without the body being read.
        if (!response.isSuccessful) return UpdateCheckResult.Error("HTTP ${response.code}")

        return try {
            val json = JSONObject(response.body?.string().orEmpty())
            // A missing or null version leads to UpToDate rather than an error.
            val version = if (json.isNull("version")) null else json.getString("version")

            // Example: version "1.4.0" against currentVersion "1.3.9" compares 4 > 3 and gives
            // Available; an equal or older version gives UpToDate, and a missing changelog_url
            // becomes an empty string.
            if (version != null && isNewerVersion(version, currentVersion)) {
                UpdateCheckResult.Available(version, json.optString("changelog_url"))
            } else {
                UpdateCheckResult.UpToDate
            }
        } catch (e: Exception) {
            UpdateCheckResult.Error("Malformed response: ${e.message}")
        }
    }

    /**
     * On 200, absent fields take defaults: empty phone and message, not blacklisted, risk level
     * "none", score 0, can_report true, no source and no id. A bare {} body therefore still parses
     * as a Success.
     */
    internal fun parseResponse(response: Response): LookupResult {
        val text = response.body?.string().orEmpty()

        return when (response.code) {
            200 -> try {
                val json = JSONObject(text)
                LookupResult.Success(
                    phone = json.optString("phone"),
                    blacklisted = json.optBoolean("blacklisted", false),
                    riskLevel = json.optString("risk_level", "none"),
                    message = json.optString("message", ""),
                    riskScore = json.optInt("risk_score", 0),
                    canReport = json.optBoolean("can_report", true),
                    source = if (json.isNull("source")) null else json.getString("source"),
                    blacklistedNumberId = if (json.isNull("blacklisted_number_id")) null
                        else json.optInt("blacklisted_number_id")
                )
            } catch (e: Exception) {
                LookupResult.Error("Malformed response: ${e.message}")
            }
            401 -> LookupResult.Unauthorized
            402 -> LookupResult.InsufficientCredits
            // This parser, like the address one, maps every 403 to InsufficientScope without
            // reading an error code.
            403 -> LookupResult.InsufficientScope
            429 -> LookupResult.UsageLimitExceeded
            else -> LookupResult.Error("Unexpected response (HTTP ${response.code})")
        }
    }
}
