/*
 * Sorts map entries holding bot lists by a status score, placing entries with a running and
 * logged-in bot first, then running only, then stopped.
 */
package com.quanezo.app

import org.json.JSONObject

class DashboardBotComparator : Comparator<Map.Entry<String, ArrayList<JSONObject>>> {
    override fun compare(a: Map.Entry<String, ArrayList<JSONObject>>, b: Map.Entry<String, ArrayList<JSONObject>>): Int {
        fun getStatus(entry: Map.Entry<String, ArrayList<JSONObject>>): Int {
            val bots = entry.value
            // Only the first bot of each type is checked; a missing type makes its part of each
            // test false.
            val dc = bots.find { it.optString("bot_type", "") == "dc" }
            val royalty = bots.find { it.optString("bot_type", "") == "royalty" }
            
            val isRunning = (dc?.optBoolean("running", false) == true) || (royalty?.optBoolean("running", false) == true)
            // The two flags may come from different bots, so a running dc plus a logged-in royalty
            // still scores 2.
            val isLoggedIn = (dc?.optBoolean("logged_in", false) == true) || (royalty?.optBoolean("logged_in", false) == true)
            
            return when {
                isRunning && isLoggedIn -> 2 // On & Logged In
                isRunning -> 1               // On & Not Logged In
                else -> 0                    // Off
            }
        }
        // Operands are reversed for descending order: a scoring 0 and b scoring 2 gives
        // 2.compareTo(0) = 1, so a sorts after b.
        return getStatus(b).compareTo(getStatus(a))
    }
}
