package com.selvavex.posagent

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LookupApiClientTest {
    private val server = MockWebServer()
    private val client = LookupApiClient(appContext)
    private val token = "tb_live_abc"
    private val url by lazy { server.url("/").toString() }

    /** Each call with the request it must send: method and path, whether it is authorized, its JSON body. */
    private val calls: Map<String, Pair<String, suspend () -> Any>> = mapOf(
        "lookup" to ("POST /api/lookup {\"phone\":\"5551234567\"}" to suspend { client.lookup("5551234567", token, url) }),
        "address" to ("POST /api/lookup {\"address\":\"1 Elm St\"}" to suspend { client.lookupByAddress("1 Elm St", token, url) }),
        "report" to ("POST /api/report {\"phone\":\"5551234567\",\"report_category\":\"fraud\"}" to
            suspend { client.report("5551234567", "fraud", token, url) }),
        "undo" to ("DELETE /api/report/7 " to suspend { client.undoReport(7, token, url) }),
        "remove" to ("DELETE /api/blacklist/7 " to suspend { client.removeFromBlacklist(7, token, url) }),
        "update" to ("GET /api/releases/latest?platform=android " to suspend { client.checkLatestVersion("android", "1.2", url) }),
    )

    private data class Row(val call: String, val code: Int, val body: String, val expected: Any)

    @After
    fun stop() = server.shutdown()

    @Test
    fun eachStatusMapsToItsResult() {
        val rows = listOf(
            Row("lookup", 200, """{"phone":"5551234567","blacklisted":true,"risk_level":"high","message":"m",
                "risk_score":90,"can_report":false,"source":"private","blacklisted_number_id":7}""",
                LookupResult.Success("5551234567", true, "high", "m", 90, false, "private", 7)),
            Row("lookup", 401, "", LookupResult.Unauthorized),
            Row("lookup", 402, "", LookupResult.InsufficientCredits),
            Row("lookup", 403, "", LookupResult.InsufficientScope),
            Row("lookup", 429, "", LookupResult.UsageLimitExceeded),
            Row("lookup", 500, "", LookupResult.Error("Unexpected response (HTTP 500)")),
            Row("address", 200, """{"address":"1 Elm St","matches":[{"phone":"555","risk_level":"elevated","risk_score":60}]}""",
                AddressLookupResult.Success("1 Elm St", listOf(AddressMatch("555", "elevated", 60)))),
            Row("address", 422, """{"message":"Too vague."}""", AddressLookupResult.Error("Too vague.")),
            Row("address", 401, "", AddressLookupResult.Unauthorized),
            Row("address", 402, "", AddressLookupResult.InsufficientCredits),
            Row("address", 403, "", AddressLookupResult.InsufficientScope),
            Row("address", 429, "", AddressLookupResult.UsageLimitExceeded),
            Row("address", 500, "", AddressLookupResult.Error("Unexpected response (HTTP 500)")),
            Row("report", 200, """{"message":"Reported.","blacklisted_number_id":7}""", ReportResult.Success("Reported.", 7)),
            Row("report", 401, "", ReportResult.Unauthorized),
            Row("report", 403, """{"error":"account_not_verified"}""", ReportResult.AccountNotVerified),
            Row("report", 403, """{"error":"insufficient_scope"}""", ReportResult.InsufficientScope),
            Row("report", 429, "", ReportResult.RateLimited),
            Row("report", 409, """{"message":"Already reported."}""", ReportResult.Error("Already reported.")),
            Row("undo", 200, """{"message":"Undone."}""", ReportResult.Success("Undone.")),
            Row("undo", 403, """{"error":"insufficient_scope"}""", ReportResult.InsufficientScope),
            Row("undo", 403, "{}", ReportResult.Error("This report can no longer be undone.")),
            Row("undo", 404, "", ReportResult.Error("Number not found.")),
            Row("remove", 200, "{}", ReportResult.Success("Removed.")),
            Row("remove", 403, "{}", ReportResult.Error("Shared numbers cannot be removed.")),
            Row("remove", 404, "", ReportResult.Error("Number not found.")),
            Row("update", 200, """{"version":"1.10","changelog_url":"https://x/c"}""", UpdateCheckResult.Available("1.10", "https://x/c")),
            Row("update", 200, """{"version":"1.2"}""", UpdateCheckResult.UpToDate),
            Row("update", 500, "", UpdateCheckResult.Error("HTTP 500")),
        )
        for ((call, code, body, expected) in rows) {
            server.reply(body, code)
            val (request, run) = calls.getValue(call)
            assertEquals("$call $code", expected, runBlocking { run() })
            val sent = server.takeRequest()
            assertEquals(call, request, sent.line())
            assertEquals(call, if (call == "update") null else "Bearer $token", sent.getHeader("Authorization"))
        }
    }
}
