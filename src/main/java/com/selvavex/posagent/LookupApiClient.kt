package com.selvavex.posagent

// ── Version comparison ────────────────────────────────────────────────────────

/** Compares dot-separated versions component by component; non-numeric parts count as 0. */
fun isNewerVersion(latest: String, current: String): Boolean {
    // For example, "1.10" vs "1.9" is newer (10 > 9), while "1.0" vs "1" compares equal and
    // returns false.
    val parse = { s: String -> s.split(".").map { it.toIntOrNull() ?: 0 } }
    val l = parse(latest)
    val c = parse(current)
    for (i in 0 until maxOf(l.size, c.size)) {
        val lv = l.getOrElse(i) { 0 }
        val cv = c.getOrElse(i) { 0 }
        if (lv != cv) return lv > cv
    }
    return false
}
