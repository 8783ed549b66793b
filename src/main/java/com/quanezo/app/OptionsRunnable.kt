/*
 * Bundles search parameters, including material, grade, place, radius, buy/sell and match flags,
 * with a cookie, so MainActivity.runWithOptions can be handed off anywhere a Runnable is accepted.
 */
package com.quanezo.app

class OptionsRunnable(
    val activity: MainActivity,
    val material: String,
    val grade: String,
    val place: String,
    val cookie: String,
    val radiusKm: Double,
    val sell: Boolean,
    val buy: Boolean,
    val matchGrade: Boolean,
    val matchDryWet: Boolean,
    val matchGrainSize: Boolean,
    val onlyWithResults: Boolean,
    val dryWet: String,
    val grainSize: String,
    val context: MainActivity
) : Runnable {

    override fun run() {
        // Radius and flags arrive already typed as Double and Boolean, so any parsing of dialog
        // input must happen before this object is built.
        MainActivity.runWithOptions(
            this.activity,
            this.material,
            this.grade,
            this.place,
            this.cookie,
            this.radiusKm,
            this.sell,
            this.buy,
            this.matchGrade,
            this.matchDryWet,
            this.matchGrainSize,
            this.onlyWithResults,
            this.dryWet,
            this.grainSize,
            this.context
        )
    }
}
