package com.quanezo.app

import org.json.JSONObject

/**
 * Sorts a list of JSONObjects placing the currently active user at the top.
 */
class ActiveUsernameComparator(private val activeUsername: String) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val isAActive = a.optString("username", "") == activeUsername
        val isBActive = b.optString("username", "") == activeUsername
        // Reversed Boolean order puts the active user first; every other pair ties.
        return (isBActive).compareTo(isAActive)
    }
}
