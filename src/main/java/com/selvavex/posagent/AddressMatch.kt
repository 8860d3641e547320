package com.selvavex.posagent

/** One number matched to the checked address, with its risk rating. */
data class AddressMatch(
    val phone: String,
    val riskLevel: String,
    val riskScore: Int
)
