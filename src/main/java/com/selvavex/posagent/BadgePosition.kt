package com.selvavex.posagent

/**
 * Where the floating badge lives on screen. 4 fixed corners (TOP_RIGHT default) plus a custom
 * drag position.
 */
enum class BadgePosition(val storageKey: String, val label: String) {
    /**
     * Changing a storageKey leaves previously stored values unmatched, so they fall back to
     * TOP_RIGHT.
     */
    TOP_RIGHT("top_right", "Top-right"),
    TOP_LEFT("top_left", "Top-left"),
    BOTTOM_RIGHT("bottom_right", "Bottom-right"),
    BOTTOM_LEFT("bottom_left", "Bottom-left"),
    CUSTOM("custom", "Custom (drag to set)");

    companion object {
        /** Unknown/null → TOP_RIGHT. */
        fun fromStorageKey(key: String?): BadgePosition =
            entries.firstOrNull { it.storageKey == key } ?: TOP_RIGHT
    }
}
