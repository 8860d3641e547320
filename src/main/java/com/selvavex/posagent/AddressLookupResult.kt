package com.selvavex.posagent

/** Result of an address-fraud lookup — the address counterpart of [LookupResult]. */
sealed class AddressLookupResult {
    /**
     * The matches list may be empty; nothing in this type requires at least one match.
     */
    data class Success(val address: String, val matches: List<AddressMatch>) : AddressLookupResult()
    object Unauthorized : AddressLookupResult()
    object UsageLimitExceeded : AddressLookupResult()
    object InsufficientScope : AddressLookupResult()
    object InsufficientCredits : AddressLookupResult()
    data class Error(val message: String) : AddressLookupResult()
}
